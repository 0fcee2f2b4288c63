package am.appwise.reportingtool.view.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Java, so that subclasses can both override getBaseActivity() and read it as baseActivity.
 */
public class BaseFragment extends Fragment {

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }
}
