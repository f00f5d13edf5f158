package manage;

import androidx.fragment.app.Fragment;

/**
 * Content-frame fragment shown by Fragments.showManageFragment (tag "MANAGE"). The tree holds
 * no layout or behaviour for it and nothing calls showManageFragment, so it is an empty fragment.
 */
public class ManageFragment extends Fragment {

    public static ManageFragment newInstance() {
        return new ManageFragment();
    }
}
