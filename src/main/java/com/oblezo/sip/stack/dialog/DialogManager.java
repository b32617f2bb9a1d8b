package com.oblezo.sip.stack.dialog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of dialogs by id; the core finds the dialog of an in-dialog request here.
 */
public class DialogManager {
    private static final ConcurrentHashMap<DialogId, AbstractDialog> table = new ConcurrentHashMap<DialogId, AbstractDialog>();

    /**
     * @return the dialog already there under the id (then nothing is added), or null
     */
    public static AbstractDialog addDialog(AbstractDialog dialog, DialogId id) {
        AbstractDialog old = table.putIfAbsent(id, dialog);
        if (old == null) {
            dialog.ids.add(id);
        }
        return old;
    }

    /**
     * Removes all ids of the dialog and stops its timers.
     */
    public static void removeDialog(AbstractDialog dialog) {
        for (DialogId id : dialog.ids) {
            table.remove(id, dialog);
        }
        dialog.ids.clear();
        dialog.clean();
    }

    public static AbstractDialog getDialog(DialogId id) {
        return table.get(id);
    }
}
