/*
 * Turns a form definition written as XML into a flat list of FormItemFilled objects, pre-filling
 * some defaults from the stop event, its stop actions or the current date and time. parseForm puts
 * a pull parser on the root form element and hands it to parseItems, which sends each child start
 * tag through parseItem to a reader for that element type. Every reader must leave the parser on
 * its own element's end tag so that the loop's next() moves past it. A group adds itself straight
 * to the shared items list, sets currentGroup and recurses into parseItems, so its children follow
 * it in the list.
 */
package com.valnovo.mobileclient.utils;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopAction;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.domain.form.FormItemFilled;
import com.valnovo.mobileclient.model.InputItem.InputType;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.session.DriverSession2;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormParser {

	private static final String TAG = "com.valnovo.mobileclient.utils.h";

	/**
	 * Must match the whole default value, so text with anything around the brackets stays literal;
	 * a value such as [stopaction:deliver|price] splits into tag, key and optional group, and the
	 * tag ends at the first colon while the key may itself contain colons.
	 */
	private final Pattern autoFillPattern = Pattern.compile("\\[([^:]+):([^|\\]]+)\\|?([^]]*)]");

	/**
	 * Set only while a group's children are being read; parseItems uses it to count children and
	 * tag them with the group id, and parseGroup clears it at the group's end tag.
	 */
	private FormItemFilled currentGroup;

	/**
	 * Shared by parseItems and parseGroup and returned by parseForm; as an instance field it also
	 * keeps items from any earlier parseForm call on the same parser object.
	 */
	private ArrayList<FormItemFilled> items = new ArrayList<FormItemFilled>();
	/**
	 * Stays null together with stopEvent when no stop event is given; applyAutoFill checks both
	 * before use.
	 */
	private List<StopAction> stopActions;
	private StopEvent stopEvent;
	private Route route;

    private static final String NAMESPACE = null;

	/**
	 * The route is stored but none of the parsing methods below read it.
	 */
	public FormParser(StopEvent stopEvent, Route route) {
		if (stopEvent != null) {
			stopActions = stopEvent.getStopActions();
			this.stopEvent = stopEvent;
		}
		this.route = route;

	}
	
	/**
	 * Any parse failure is printed and swallowed, so the caller gets whatever items were added
	 * before the error, possibly an empty list, and never an exception.
	 */
	public ArrayList<FormItemFilled> parseForm(String xmlForm) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			Log.v(TAG, "Parsing form: " + xmlForm);
			
			// With namespaces off, attributes are looked up by their plain names, which is what
			// the null-namespace getAttributeValue calls below rely on.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xmlForm));
			// nextTag skips the prolog and whitespace to the first element, and require throws if
			// it is not form, which lands in the catch above.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, NAMESPACE, "form");

			parseItems(parser);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return items;
	}

    /**
     * Reads sibling elements until the enclosing end tag: the form's for the top-level call, a
     * group's when called from parseGroup.
     */
    private void parseItems(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Jump inside tag and read items
		while (parser.next() != XmlPullParser.END_TAG) {
			// Text and whitespace between items are ignored here.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				// Only start tags begin an item
				continue;
			}

			FormItemFilled item = parseItem(parser);
			
			// A null result comes from an unknown tag, a submit or cancel button, or a group that
			// has already added itself, so none of these is counted or added again.
			if (item == null) { continue; }
			
			if (currentGroup != null) {
				// The group's int value serves as its child count: a group holding a text and a
				// date ends with 2.
				currentGroup.setIntValue(currentGroup.getIntValue() + 1);

				// Children are linked to the group id only for conditional groups, so the group's
				// condition governs whether they show.
				if (currentGroup.isConditional()) {
					item.setConditionalGroupId(currentGroup.getFieldId());
				}
			}
			
			items.add(item);
		}
	}
	
	
	/**
	 * According to tag name parse different form items.
	 */
	private FormItemFilled parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		// Tags are matched case-sensitively; an unlisted name such as Text is skipped with all its
		// contents.
		switch (parser.getName()) {
		case "button":
			return parseButton(parser);
		case "cb":
			return parseCheckbox(parser);
		case "date":
			return parseDate(parser);
		case "img":
		    return parseImage(parser);
		case "memo":
			return parseMemo(parser);
		case "number":
			return parseNumber(parser);
		case "radio":
			return parseRadio(parser);
		case "select":
			return parseSelect(parser);
		case "sig":
			return parseSignature(parser);
		case "text":
			return parseText(parser);
		case "time":
			return parseTime(parser);
		case "group":
			return parseGroup(parser);
		case "caption":
			return parseCaption(parser);
		default:
			// Jump into secondary tag and skip all inside tags.
			skipElement(parser);
			// skipElement leaves the parser on the unknown element's end tag, matching what the
			// readers do.
			return null;
		}
	}

	/**
	 * Parse group item. Adds only header of group. All children will be linked
	 * after.
	 */
	private FormItemFilled parseGroup(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "group");
		FormItemFilled item = new FormItemFilled(InputType.GROUP);
		String tag = parser.getName();

		if (tag.equals("group")) {
			// Missing or non-numeric numeric attributes become 0 and boolean attributes are true
			// only for the exact value 1, through the helpers at the end of the class.
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));

			// Remember the group so that its children are linked to it.
			currentGroup = item;
			// The group is added here before its children so it precedes them in the list, then
			// null is returned so parseItems does not add it twice.
			items.add(item);

			// Read children items (i.e. all inside the group)
			parseItems(parser);
		}

		// The nested parseItems stops on the group's end tag, which this check confirms.
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "group");

		
		
		// Clearing here means any items read after the group are no longer counted toward it.
		currentGroup = null;
		return null;
	}

	/**
	 * Parse form text item.
	 */
	private FormItemFilled parseText(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "text");
		FormItemFilled item = new FormItemFilled(InputType.TEXT_FIELD);
		String tag = parser.getName();

		if (tag.equals("text")) {
			// Read default value (copy it to string value). Apply autofill.
			item.setStringValue(getAttribute(parser, "default"));
			// Autofill runs only for text items, replacing a default such as [stop:phone] with the
			// stop's phone before the rest of the attributes are read.
			applyAutoFill(item);
			
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
			
			// Jump to close tag.
			parser.nextTag();
		}
		
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "text");
		return item;
	}

	/**
	 * Parse form checkbox item.
	 */
	private FormItemFilled parseCheckbox(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "cb");
		FormItemFilled item = new FormItemFilled(InputType.CHECKBOX);
		String tag = parser.getName();

		if (tag.equals("cb")) {			
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));

			// A checkbox keeps its default as a raw string with no autofill.
			item.setStringValue(getAttribute(parser, "default"));

			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
			
			// Jump to close tag.
			parser.nextTag();
		}
		
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "cb");
		return item;
	}

	/**
	 * Parse memo item.
	 */
	private FormItemFilled parseMemo(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "memo");
		FormItemFilled item = new FormItemFilled(InputType.MEMO);
		String tag = parser.getName();

		if (tag.equals("memo")) {			
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
			
			// Jump to close tag.
			parser.nextTag();
		}
		
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "memo");
		return item;
	}
	
	/**
	 * Parse dropdown list item.
	 */
	private FormItemFilled parseSelect(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "select");
		FormItemFilled item = new FormItemFilled(InputType.DROPDOWN);
		String tag = parser.getName();
		
		if (tag.equals("select")) {			
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			
			// The dropdown default is kept as an int, so a missing or non-numeric default becomes
			// 0.
			item.setIntValue(getIntAttribute(parser, "default"));
			
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
				
			// readOptions consumes everything up to the select's end tag, so no nextTag is needed
			// before the check below.
			List<Option> options = readOptions(parser);
			item.setOptions(options);
		}
		
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "select");
		return item;
	}
	
	/**
	 * Parse radio buttons item.
	 */
	private FormItemFilled parseRadio(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "radio");
		FormItemFilled item = new FormItemFilled(InputType.RADIO_BUTTONS);
		String tag = parser.getName();
		
		if (tag.equals("radio")) {
			
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			// Unlike the dropdown, the radio default stays a string.
			item.setStringValue(getAttribute(parser, "default"));
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
				
			// Read options inside radio item
			List<Option> options = readOptions(parser);
			item.setOptions(options);
		}
		
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "radio");
		
		return item;
	}

	/**
	 * Parse caption.
	 */
	private FormItemFilled parseCaption(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "caption");
		FormItemFilled item = new FormItemFilled(InputType.CAPTION);

		// Read attributes while the parser is still on the start tag
		item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
		// Conditional attributes must be read before readText moves the parser off the start tag.
		item.setConditionalShowValue(getAttribute(parser, "show"));
		item.setConditionalOperation(getIntAttribute(parser, "opp"));

		// Read caption
		String title = readText(parser);
		// readText leaves the parser on the caption's end tag, so no separate end check is made
		// here.
		item.setCaption(title);
		
		return item;
	}

	/**
	 * Parse date item.
	 */
	private FormItemFilled parseDate(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "date");
		FormItemFilled item = new FormItemFilled(InputType.CALENDAR);
		String tag = parser.getName();
		
		if (tag.equals("date")) {
			
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			item.setRequired(getBooleanAttribute(parser, "required"));
			
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
			
			
			try {
				// The val attribute is read directly; with the default pattern a value like
				// 03/15/24 parses as March 15 in the driver's terminal time zone.
				String val = parser.getAttributeValue(null, "val");
				if (ClientUtils.isNotBlank(val)) {
					item.setDateValue(dateFormat(null).parse(val));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Jump to close tag.
			parser.nextTag();
		}
		
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "date");
		return item;
	}

	/**
	 * Parse time item.
	 */
	private FormItemFilled parseTime(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "time");
		FormItemFilled item = new FormItemFilled(InputType.TIME);
		String tag = parser.getName();
		
		if (tag.equals("time")) {
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));

			try {
				// With the default HH:mm pattern a value such as 14:05 sets the time; a blank val
				// leaves it unset.
				String val = parser.getAttributeValue(null, "val");
				if (ClientUtils.isNotBlank(val)) {
					item.setDateValue(timeFormat(null).parse(val));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Jump to close tag.
			parser.nextTag();
		}
		
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "time");
		return item;
	}

	/**
	 * Parse image item.
	 */
	private FormItemFilled parseImage(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "img");
		FormItemFilled item = new FormItemFilled(InputType.IMAGE_CAPTURE);
		String tag = parser.getName();
		
		if (tag.equals("img")) {
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
			
			// Jump to close tag.
			parser.nextTag();			
		}

		parser.require(XmlPullParser.END_TAG, NAMESPACE, "img");
		return item;
	}

	/**
	 * Parse signature item.
	 */
	private FormItemFilled parseSignature(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "sig");
		FormItemFilled item = new FormItemFilled(InputType.SIGNATURE);
		String tag = parser.getName();

		if (tag.equals("sig")) {
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
			
			// Jump to close tag.
			parser.nextTag();
		}
		
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "sig");
		return item;
	}
	
	/**
	 * Parse button item.
	 */
	private FormItemFilled parseButton(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "button");
		FormItemFilled item = new FormItemFilled(InputType.BUTTON);
		String tag = parser.getName();

		if (tag.equals("button")) {
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			
			// For buttons the string value holds the action attribute, not a default.
			item.setStringValue(getAttribute(parser, "action"));
			
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
			
			// Jump to close tag.
			parser.nextTag();
		}

		parser.require(XmlPullParser.END_TAG, NAMESPACE, "button");
		// Submit and Cancel buttons are not returned as form items
		if ("submit".equalsIgnoreCase(item.getCaption()) || "cancel".equalsIgnoreCase(item.getCaption())) {
			return null;
		} else {
			return item;
		}
	}

	/**
	 * Parse number item.
	 */
	private FormItemFilled parseNumber(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "number");
		FormItemFilled item = new FormItemFilled(InputType.NUMBER);
		String tag = parser.getName();
		
		if (tag.equals("number")) {
			item.setFieldId(getIntAttribute(parser, "id"));
			item.setCaption(getAttribute(parser, "caption"));
			
			// The decimals attribute is stored as the string value of number items.
			item.setStringValue(getAttribute(parser, "decimals"));
			
			item.setRequired(getBooleanAttribute(parser, "required"));
			item.setRepeatable(getBooleanAttribute(parser, "repeat"));
			item.setConditionalFieldId(getIntAttribute(parser, "cfield"));
			item.setConditionalShowValue(getAttribute(parser, "show"));
			item.setConditionalOperation(getIntAttribute(parser, "opp"));
			
			// Jump to close tag.
			parser.nextTag();
		}

		parser.require(XmlPullParser.END_TAG, NAMESPACE, "number");
		return item;
	}

	/**
	 * Skip children tags.
	 */
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Callers must be on a start tag; depth counts it as 1.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		
		// For <x><y/></x> depth goes 1, 2, 1, 0 and the loop stops on the end tag of x.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	
	/**
	 * Fill the string value of form item according to autofill attribute using
	 * data from current stop.
	 */
	private void applyAutoFill(FormItemFilled item) {
		// The raw default from the text element is the autofill expression.
		String value = item.getStringValue();

		// If autofill is blank then nothing to do
		if (ClientUtils.isBlank(value)) {
			return;
		}

		// Check pattern
		Matcher matcher = autoFillPattern.matcher(value);
		// A non-matching value is stored back unchanged.
		if (matcher.matches()) {
			String tag = matcher.group(1);
			String key = matcher.group(2);
			// Empty when there is no pipe, which the stopaction branch treats as asking for the
			// description.
			String group = matcher.group(3); // To get blocks like [tag:key|group]

			if (key == null) {
				key = "";
			}

			// Tags compare ignoring case, but the keys in the switches below are case-sensitive,
			// so Name does not match name and leaves the raw expression in place.
			if ("stop".equalsIgnoreCase(tag)) {
				if (stopEvent != null) {
					switch (key) {
					case "name":
						value = stopEvent.getName();
						break;
					case "address":
						value = stopEvent.getAddress1();
						break;
					case "address2":
						value = stopEvent.getAddress2();
						break;
					case "phone":
						value = stopEvent.getPhone();
						break;
					case "email":
						value = stopEvent.getEmail();
						break;
					case "refno":
						value = stopEvent.getJobRefNo();
						break;
					case "fulladdress":
						// Joins address line one, city, state and zip, giving for example 1 Main
						// St, Springfield, IL, 62701.
						String[] address = new String[]{stopEvent.getAddress1(), stopEvent.getCity(), stopEvent.getState(), stopEvent.getZip()};
						value = TextUtils.join(", ", address);
						break;
					}
				} else {
					// If stop event isn't defined return empty string
					value = "";
				}
			} else if ("sys".equalsIgnoreCase(tag)) {
				// Handle system-specific
				switch (key) {
				// A sys date or time default turns the item itself into a calendar or time field
				// holding the current moment.
				case "date":
					item.setType(InputType.CALENDAR);
					item.setDateValue(new Date());
					// Returning early skips the final store, so the string value keeps the raw
					// expression; an unknown sys key stores it unchanged.
					return;
				case "time":
					item.setType(InputType.TIME);
					item.setDateValue(new Date());
					return;
				}

			} else if ("stopaction".equalsIgnoreCase(tag)) {
				// The first stop action whose action name matches the key ignoring case wins; with
				// no match the raw expression is kept.
				if (ClientUtils.isNotEmpty(stopActions)) {
					for (StopAction stopAction : stopActions) {
						if (key.equalsIgnoreCase(stopAction.getAction())) {
							if (group != null && !group.trim().isEmpty()) {
								// Only price is compared ignoring case; quantity, comment and
								// serial must be lower case, and any other group leaves the value
								// unchanged.
								if (group.trim().equalsIgnoreCase("price")) {
									value = stopAction.getPrice() + "";
								} else if (group.trim().equals("quantity")) {
									value = stopAction.getQuantity() + "";
								} else if (group.trim().equals("comment")) {
									value = stopAction.getComments() + "";
								} else if (group.trim().equals("serial")) {
									value = stopAction.getSerial();
								}
							} else {
								value = stopAction.getDescription();
							}
							break;
						}
					}
				}
			} else {
				// A key such as tbl:col:x fills table, column and both group fields from its three
				// colon-separated parts; this tag and every other unknown tag then store an empty
				// string.
				if ("csv\\".equalsIgnoreCase(tag)) {
					String[] strings = key.split(":");
					item.getAutoFillMetaData().setTableName(strings[0]);
					item.getAutoFillMetaData().setColumnName(strings[1]);
					item.getAutoFillMetaData().setChoosedFieldTypeFromGroup(strings[2]);
					item.getAutoFillMetaData().setSpecialIdFromGroup(strings[2]);
				}
				// Unknown or csv tags leave an empty value
				value = "";
			}

		}

		// Store new string value
		item.setStringValue(value);

	}


	// Operations
	// Read text value from current tag
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Returns an empty string when the element has no text, for example <caption/>, in which
		// case next() has already left the parser on its end tag.
		String result = "";
		// After reading the text, nextTag moves to the end tag so callers find the parser where
		// the item loop expects it.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}


	// Options processing
	private List<Option> readOptions(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Reads option children until the parent select or radio end tag; other child elements are
		// skipped whole.
		List<Option> options = new ArrayList<Option>();
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("option")) {
				Option o = readOption(parser);
				// Options failing isValid are dropped without affecting the others.
				if (o.isValid()) {
					options.add(o);
				}
			} else {
				skipElement(parser);
			}
		}
		return options;
	}

	// Reads a single option; a blank value or title falls back to the other one.
	private Option readOption(XmlPullParser parser) throws IOException, XmlPullParserException {
		// val comes from the attribute and the title from the element text, so <option
		// val="2">Two</option> gives value 2 and title Two.
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "option");
		String value = getAttribute(parser, "val");
		String title = readText(parser);
		
		// Each falls back to the other: <option>Yes</option> gives Yes for both.
		if (ClientUtils.isBlank(value)) {
			value = title;
		} else if (ClientUtils.isBlank(title)) {
			title = value;
		}
		return new Option(value, title);
	}

	private static String toTimePattern(String ICUPattern) {
		if (ICUPattern != null && !ICUPattern.isEmpty()) {
			// Lowercases first, then maps mi to minutes and h to the 24-hour field: HH:MI becomes
			// hh:mi, then hh:mm, then HH:mm.
			return ICUPattern.toLowerCase().replaceAll("mi", "mm").replaceAll("h", "H");
		}
		return "HH:mm";
	}
	

    private static String toDatePattern(String ICUPattern) {
        if (ICUPattern != null && !ICUPattern.isEmpty()) {
            // Lowercases and then upper-cases every m as month: MM/DD/YYYY becomes mm/dd/yyyy,
            // then MM/dd/yyyy.
            return ICUPattern.toLowerCase().replaceAll("m", "M");
        }
		return "MM/dd/yy";
    }

	public static SimpleDateFormat timeFormat(String ICUPattern) {
		// A new formatter is built per call with the device locale; the time zone stays the JVM
		// default when no driver is in the session.
		SimpleDateFormat sdf = new SimpleDateFormat(toTimePattern(ICUPattern), Locale.getDefault());
		// When a driver is logged in, times are read in that driver's terminal time zone rather
		// than the device's.
		if (DriverSession2.getCurrentDriver() != null) {
			sdf.setTimeZone(DriverSession2.getCurrentDriver().getTerminalTimeZone());
		}
        return sdf;
    }


	public static SimpleDateFormat dateFormat(String ICUPattern) {
		// Same time zone rule as timeFormat, applied to the date pattern; passing null gives
		// MM/dd/yy.
		SimpleDateFormat sdf = new SimpleDateFormat(toDatePattern(ICUPattern), Locale.getDefault());
		if (DriverSession2.getCurrentDriver() != null) {
			sdf.setTimeZone(DriverSession2.getCurrentDriver().getTerminalTimeZone());
		}
        return sdf;
    }


	// Attributes
	
	// Read attribute
	private String getAttribute(XmlPullParser parser, String name) {
		try {
			// Returns null when the attribute is absent; only an exception from the parser yields
			// the empty string.
			return parser.getAttributeValue(null, name);
		} catch (Exception e) {
			return "";
		}
	}

	// Read int attribute
	private int getIntAttribute(XmlPullParser parser, String name) {
		try {
			String strValue = parser.getAttributeValue(null, name);
			// A missing attribute makes parseInt throw, so absent, empty and non-numeric values
			// such as 1.5 all end as 0.
			return Integer.parseInt(strValue);
		} catch (Exception e) {
			return 0;
		}
	}
	
	// Read boolean attribute
	private boolean getBooleanAttribute(XmlPullParser parser, String name) {
		try {
			String strValue = parser.getAttributeValue(null, name);
			// Only the exact string 1 is true; true, yes or an absent attribute give false.
			return "1".equals(strValue);
		} catch (Exception e) {
			return false;
		}
	}

}
