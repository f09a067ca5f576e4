/*
 * Holds one fragment back stack entry as a FragmentType code plus an argument Bundle, and writes a
 * list of entries into a saved-instance Bundle under indexed keys, then reads them back. saveStack
 * stores a count, then for each position a type key and, when the bundle has content, the bundle
 * itself plus each of its values under a flattened key with the value's name appended.
 * restoreStack reads the count and rebuilds each item, falling back to the flattened keys when the
 * nested bundle is missing or empty. Because bundle is transient, Java serialization keeps only
 * the type code.
 */
package com.valnovo.mobileclient.fragment;

import android.content.Context;
import android.os.Bundle;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FragmentStackItem implements Serializable
{
    private int type;
    public transient Bundle bundle;

    public FragmentStackItem(FragmentType fragmentType, Bundle bundle) {
        this.type = fragmentType.getCode();
        this.bundle = bundle;
    }

    public FragmentStackItem(int type, Bundle bundle) {
        this.type = type;
        this.bundle = bundle;
    }

    public static void saveStack(List<FragmentStackItem> stack, Bundle savedInstanceState) {
        if (stack == null) {
            // A null stack stores a count of 0, so restoreStack returns an empty list.
            savedInstanceState.putInt("FRAGMENT_STACK_ITEM_LIST_COUNT", 0);
            return;
        } else if (stack.size() > 20) {  // Limits the saved stack to 20 items
            // For stacks over 20 items, this keeps the last 20 items. For 25 items it keeps
            // indices 5 to 24, including the current item.
            stack = stack.subList(stack.size() - 20, stack.size());
        }

        int position = 0;
        savedInstanceState.putInt("FRAGMENT_STACK_ITEM_LIST_COUNT", stack.size());
        for (FragmentStackItem item : stack) {
            savedInstanceState.putInt("FRAGMENT_STACK_ITEM_LIST_ITEM_TYPE" + position, item.type);
            if (ClientUtils.isNotEmpty(item.bundle)) {
                savedInstanceState.putBundle("FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE" + position, item.bundle);
                for (String s : item.bundle.keySet()) {
                    // Each value is also stored flat, for example
                    // "FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE2" followed by the key name, for the
                    // fallback in restoreStack.
                    ClientUtils.putAny(savedInstanceState, "FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE" + position + s, item.bundle.get(s));
                }
            }
            position++;
        }
    }

    /**
     * Restores the fragment stack saved by saveStack
     *
     * @param savedInstanceState The bundle the stack was saved into
     * @return The restored stack items
     */
    public static List<FragmentStackItem> restoreStack(Bundle savedInstanceState) {
        // A missing count defaults to 0 and yields an empty list.
        int count = savedInstanceState.getInt("FRAGMENT_STACK_ITEM_LIST_COUNT", 0);
        List<FragmentStackItem> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bundle bundle = savedInstanceState.getBundle("FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE" + i);
            if (ClientUtils.isEmpty(bundle)) {
                bundle = new Bundle();
                for (String s : savedInstanceState.keySet()) {
                    if (s.contains("FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE" + i)) {
                        ClientUtils.putAny(bundle, s.replace("FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE" + i, ""), savedInstanceState.get(s));
                    }
                }
            }
            // A missing type defaults to 0, which fromCode maps to ACTIVITY_JUMP.
            result.add(new FragmentStackItem(savedInstanceState.getInt("FRAGMENT_STACK_ITEM_LIST_ITEM_TYPE" + i, 0), bundle));
        }

        return result;
    }

    public FragmentType getFragmentType() {
        return FragmentType.fromCode(this.type);
    }

    public void setFragmentType(FragmentType fragmentType) {
        this.type = fragmentType.getCode();
    }

    /**
     * Only VEHICLE_LIST consults a resource flag; every other type returns false.
     */
    public boolean isDialog(Context context) {
        boolean res = false;
        switch (this.getFragmentType()) {
            case VEHICLE_LIST:
                res = context.getResources().getBoolean(R.bool.fragment_vehicle_list_is_dialog);
                break;
            default:
                break;
        }
        return res;
    }
}
