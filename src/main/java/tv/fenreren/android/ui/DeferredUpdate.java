/*
 * Runnable that, when run, refreshes a poster grid's adapter for kind 0 or makes the grid check
 * whether to load more items for any other kind.
 */
package tv.fenreren.android.ui;

public final class DeferredUpdate implements Runnable {
    public final PosterGridView target;

    public final int kind;

    public DeferredUpdate(PosterGridView target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.adapter.notifyDataSetChanged();
                return;
            default:
                target.checkLoadMore();
                return;
        }
    }
}
