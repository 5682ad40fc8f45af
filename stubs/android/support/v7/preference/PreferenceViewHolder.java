/*
 * Stand-in for preference-v7's PreferenceViewHolder, which no registry here serves: it holds the
 * view a preference is bound to and finds views in it by id.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * This stub searches the view on every call, unlike preference-v7, which caches found views by
     * id.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
