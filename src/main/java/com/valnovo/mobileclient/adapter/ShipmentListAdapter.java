/*
 * Lists shipments inside the date-sectioned layout of DateSectionAdapter, which asks this class
 * only for view type 1 holders and for per-item binding. Each ShipmentViewHolder shows one
 * shipment's date range, document name, BOL, shipper and commodity, plus a sync-pending icon and
 * an accept/reject panel for suggested shipments. A per-row overflow menu offers edit and
 * copy-to-co-driver, and its contents depend on DriverSession2 state. Choices go to the
 * ShipmentActionListener given to the constructor, and rejection deletes the shipment and removes
 * it through the base class.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.lang.reflect.Field;

public class ShipmentListAdapter extends DateSectionAdapter<Shipment> {

    /**
     * Receives edit, copy and accept actions; menu handlers check it for null, but onAcceptClick
     * calls it directly.
     */
    private ShipmentActionListener listener;

    public ShipmentListAdapter(Context context, ShipmentActionListener listener) {
        super(false, context.getString(R.string.shipments), true);

        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 1 gets a shipment row; every other type, such as section headers, is
        // created by DateSectionAdapter.
        if (viewType == 1) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.fragment_shipment_list_item, parent,
                    false);
            return new ShipmentViewHolder(itemView);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, Shipment item) {
        ShipmentViewHolder vh = (ShipmentViewHolder) holder;
        vh.bind(item);
    }

    private class ShipmentViewHolder extends RecyclerView.ViewHolder {

        private final TextView dateView;
        private final TextView documentView;
        private final TextView bolView;
        private final TextView shipperView;
        private final TextView commodityView;
        private final ImageView waitingIcon;
        private final ImageView moreButton;

        private final RelativeLayout suggestedContainer;
        private final TextView editorNameView;
        private final Button acceptButton;
        private final Button rejectButton;

        /**
         * Set on every bind so the click handlers act on the shipment currently shown in this
         * recycled view.
         */
        private Shipment shipment;

        ShipmentViewHolder(View view) {
            super(view);

            dateView = (TextView) view.findViewById(R.id.shipment_list_item_date);
            documentView = (TextView) view.findViewById(R.id.shipment_list_item_document);
            bolView = (TextView) view.findViewById(R.id.shipment_list_item_bol);
            shipperView = (TextView) view.findViewById(R.id.shipper_text_view);
            commodityView = (TextView) view.findViewById(R.id.commodity_text_view);
            waitingIcon = (ImageView) view.findViewById(R.id
                    .shipment_list_item_waiting_for_sync);
            moreButton = (ImageView) view.findViewById(R.id
                    .shipment_list_item_more_button);

            suggestedContainer =
                    (RelativeLayout) view.findViewById(R.id.suggested_shipment_container);
            editorNameView = (TextView) view.findViewById(R.id.editor_name);
            acceptButton = (Button) view.findViewById(R.id.accept_button);
            rejectButton = (Button) view.findViewById(R.id.reject_button);

            moreButton.setOnClickListener(v -> onMoreClick(v));

            // The editor line is filled once when the holder is created, so later changes to
            // DriverSession2 are not seen by existing holders. The name is HTML-escaped before
            // being bolded; String.valueOf turns a null name into the text "null".
            if (DriverSession2.isDriverSwitchPending()) {
                editorNameView.setText(Html.fromHtml(
                        getContext().getResources().getString(R.string.driver) + " <b>" +
                                TextUtils.htmlEncode(String.valueOf(DriverSession2.getLegacyDriver().getFullName())) + "</b> " +
                                getContext().getResources().getString(R.string.assigned_shipment_message)));
            } else if (DriverSession2.getHeldDriver() != null) {
                editorNameView.setText(Html.fromHtml(
                        getContext().getResources().getString(R.string.driver) + " <b>" +
                                TextUtils.htmlEncode(String.valueOf(DriverSession2.getHeldDriver().getFullName())) + "</b> " +
                                getContext().getResources().getString(R.string.assigned_shipment_message)));
            }
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        private void onMoreClick(View v) {
            showPopupMenu();
        }

        @SuppressLint("RestrictedApi")
        private void showPopupMenu() {
            // The popup is anchored to the overflow icon and rebuilt on each tap, so the
            // driver-session checks below use the state at click time.
            final PopupMenu popupMenu = new PopupMenu(getContext(), moreButton);
            popupMenu.getMenuInflater().inflate(R.menu.edit_shipment_menu, popupMenu.getMenu());

            Drawable coDriverIcon = getContext().getResources().getDrawable(R.drawable.ic_co_driver_grey_24dp);
            Drawable editIcon = getContext().getResources().getDrawable(R.drawable.ic_edit_gray_24dp);

            Menu menu = popupMenu.getMenu();
            menu.findItem(R.id.copy_to_co_driver).setIcon(coDriverIcon);
            menu.findItem(R.id.edit_shipment).setIcon(editIcon);

            // PopupMenu shows no icons by default, so the private mPopup helper is read by
            // reflection to force them. Any failure is only printed and the menu still opens,
            // without forced icons and without the night-mode tint, since both are set inside the
            // try block.
            Field f;
            try {
                f = popupMenu.getClass().getDeclaredField("mPopup");
                f.setAccessible(true);
                androidx.appcompat.view.menu.MenuPopupHelper menuHelper = (androidx.appcompat.view.menu.MenuPopupHelper) f.get(
                        popupMenu);
                menuHelper.setForceShowIcon(true);

                if (FragmentHostActivity.nightMode) {
                    coDriverIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color),
                            PorterDuff.Mode.SRC_ATOP);
                    editIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color),
                            PorterDuff.Mode.SRC_ATOP);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Hide the co-driver item when no second driver is held.
            if (DriverSession2.getHeldDriver() == null) {
                popupMenu.getMenu().removeItem(R.id.copy_to_co_driver);
            } else if (DriverSession2.isDriverSwitchPending()) {
                // With a pending driver switch the item copies the shipment to the driver.
                popupMenu.getMenu().findItem(R.id.copy_to_co_driver).setTitle(R.string.copy_to_driver);
            }

            popupMenu.show();

            // The listener is attached after show(); both happen synchronously on the UI thread,
            // before any tap can arrive.
            popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(popupMenu, item));
        }

        /**
         * Both actions first notify the listener, then rebind the whole list and close the popup;
         * returning true marks the click handled, and other ids return false.
         */
        private boolean onMenuItemClick(PopupMenu popupMenu, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.copy_to_co_driver:
                    if (listener != null) {
                        listener.onCopyToCoDriver(shipment);
                    }
                    notifyDataSetChanged();
                    popupMenu.dismiss();
                    return true;
                case R.id.edit_shipment:
                    if (listener != null) {
                        listener.onEdit(shipment);
                    }
                    notifyDataSetChanged();
                    popupMenu.dismiss();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Resets every view from the given shipment, because the holder may still show a previous
         * one. Click listeners are set again here as well.
         */
        public void bind(Shipment item) {
            shipment = item;

            moreButton.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color),
                    PorterDuff.Mode.SRC_ATOP);
            waitingIcon.setColorFilter
                    (ThemeResources.getThemeColor(getContext(), R.attr.icon_alert_color), PorterDuff.Mode.SRC_ATOP);

            // Start and end timestamps each use the "MMM dd, yyyy" pattern and are joined by an em
            // dash.
            String date = DateFormatter.formatMillis("MMM dd, yyyy", shipment.getStartTimestamp())
                    + " \u2014 " + DateFormatter.formatMillis("MMM dd, yyyy",
                    shipment.getEndTimestamp());
            dateView.setText(date);

            documentView.setText(shipment.getNameToDisplay());
            if (ClientUtils.isNotBlank(shipment.getBolNumber())) {
                bolView.setVisibility(View.VISIBLE);
                bolView.setText(shipment.getBolNumber());
            } else {
                bolView.setVisibility(View.GONE);
            }
            shipperView.setText(shipment.getShipper());
            commodityView.setText(shipment.getCommodity());

            if (shipment.isWaitingForSaveInServer()) {
                waitingIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
                // shift when sync finishes.
                waitingIcon.setVisibility(View.INVISIBLE);
            }

            // The accept/reject panel appears only when the shipment awaits both acceptance and
            // saving on the server.
            if (shipment.isWaitingForAccepting() && shipment.isWaitingForSaveInServer()) {
                suggestedContainer.setVisibility(View.VISIBLE);
            } else {
                suggestedContainer.setVisibility(View.GONE);
            }

            acceptButton.setOnClickListener(v -> onAcceptClick(v));
            rejectButton.setOnClickListener(v -> onRejectClick(v));
        }

        /**
         * The flag is cleared before the listener runs, so the listener sees the shipment already
         * accepted.
         */
        private void onAcceptClick(View v) {
            shipment.setWaitingForAccepting(false);
            listener.onAccept(shipment);
        }

        /**
         * The shipment is deleted first, and then the row is dropped through the base class's
         * removeItem.
         */
        private void onRejectClick(View v) {
            shipment.delete();
            removeItem(shipment);
        }
    }

    /**
     * Callbacks from a shipment row: the two overflow-menu actions and the accept button.
     */
    public interface ShipmentActionListener {
        void onEdit(Shipment shipment);
        void onCopyToCoDriver(Shipment shipment);
        void onAccept(Shipment shipment);
    }
}
