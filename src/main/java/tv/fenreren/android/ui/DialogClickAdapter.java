package tv.fenreren.android.ui;

import android.content.DialogInterface;

import java.util.List;

/**
 * Dialog click adapter. Kind 0 treats payload as a List of Runnables indexed by the clicked
 * position. Any other kind runs payload itself and ignores the index.
 */
public final class DialogClickAdapter implements DialogInterface.OnClickListener {
    // 0 = run the list entry at the clicked index; otherwise run the single action.
    public final int kind;
    public final Object payload;

    public DialogClickAdapter(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        switch (kind) {
            // i must be a valid index into the list, or get() throws.
            case 0: ((Runnable) ((List) payload).get(i)).run(); break;
            default: ((Runnable) payload).run(); break;
        }
    }
}
