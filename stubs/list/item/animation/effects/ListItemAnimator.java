// Stand-in for the list item animator library (not served here): rows animate out through
// recyclerview's DefaultItemAnimator.
package list.item.animation.effects;

import android.support.v7.widget.DefaultItemAnimator;

public class ListItemAnimator extends DefaultItemAnimator {
}
