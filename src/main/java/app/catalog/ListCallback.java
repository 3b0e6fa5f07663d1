/*
 * Callback that receives a batch of items; accept takes a raw List, not List<T>.
 */
package app.catalog;

import java.util.List;

public interface ListCallback<T> {
	void accept(List items);
}
