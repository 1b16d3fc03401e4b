package jp.gr.java.conf.tender.multitiffmaker.MultiListUI;

/**
 * Holds the callback that MyItemRecyclerViewAdapter calls when a page row is tapped.
 */
public class ItemFragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TiffContent.TiffItem item);
    }
}
