/*
 * Routes a view click to one of three handlers, chosen by the integer kind fixed at construction.
 * Up to three captured references are passed along, and each branch casts them to its own types.
 * Kind 0 opens an announcement link. Kind 1 passes the switch, dialog and clicked view to the main
 * activity's network-switch handler. Every other kind forwards a TV browse click with its content
 * kind and label view.
 */
package app.dispatch;

import media.ContentKind;

import tv.fenreren.android.MainActivity;

public final class ClickListener implements android.view.View.OnClickListener {

    /**
     * Only 0 and 1 have cases, and any other value takes the default branch. The three object
     * fields must hold the types that branch casts to, or the click throws ClassCastException.
     */
    public final int kind;
    public final Object receiver;
    public final Object argument;
    public final Object extra;

    public ClickListener(Object receiver, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(android.view.View view) {
        switch (kind) {
            case 0:
                // Opens the link whose key is held by the captured map entry.
                AnnouncementManager manager = (AnnouncementManager) receiver;
                android.app.Activity activity = (android.app.Activity) argument;
                java.util.Map.Entry<String, String> link = (java.util.Map.Entry<String, String>) extra;
                // getClass() has no effect beyond dereferencing the manager, so a null receiver
                // fails here before openLink runs.
                manager.getClass();
                manager.openLink(activity, link.getKey());
                return;
            case 1:
                MainActivity.onNetworkSwitchConfirm((MainActivity) receiver, (android.widget.Switch) argument, (android.app.Dialog) extra, view);
                return;
            default:
                MainActivity.forwardTvBrowseClick((MainActivity) receiver, (ContentKind) argument, (android.widget.TextView) extra, view);
                return;
        }
    }
}
