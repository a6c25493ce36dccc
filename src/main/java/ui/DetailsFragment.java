/*
 * Hosts a three-tab pager of sky chart, orbit and info pages and, when given a detail_location
 * argument, opens on the page that its host names. The adapter makes the page fragments and their
 * titles by position, and onCreateView binds it to the pager and the tab bar before picking the
 * start page.
 */
package ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.drabemex.orbit.OrbitFragment;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.viewer_pro.R;

import java.net.URI;

import app.cyralix.CyraLixFragment;

public class DetailsFragment extends Fragment {

    /**
     * Positions map as 0 to CyraLixFragment, 1 to OrbitFragment and 2 to InfoFragment; getItem and
     * getPageTitle use the same order so each tab label matches its page.
     */
    public class DetailsPagerAdapter extends FragmentPagerAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        public DetailsPagerAdapter(FragmentManager fragmentManager) {
            // With this behavior only the page on screen is resumed; the other pages that are kept
            // stop at the started state.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new OrbitFragment();
                case 2:
                    return new InfoFragment();
                // Position 0 lands here, as does any position other than 1 and 2.
                default:
                    return new CyraLixFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Context context = DetailsFragment.this.getContext();

            // When getContext() gives null, fixed English titles are used instead of the string resources.
            switch (position) {
                case 1:
                    return context != null
                            ? context.getString(R.string.tab_orbit)
                            : "Orbit";
                case 2:
                    return context != null
                            ? context.getString(R.string.tab_info)
                            : "Info";
                default:
                    return context != null
                            ? context.getString(R.string.tab_cyralix)
                            : "Sky chart";
            }
        }
    }

    public DetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details, parent, false);
        ViewPager pager = view.findViewById(R.id.pager);
        DetailsPagerAdapter adapter = new DetailsPagerAdapter(this.getChildFragmentManager());
        // A limit of 2 with three pages keeps every page alive whichever one is shown, so
        // switching tabs does not rebuild them.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        // The tabs take their labels from the adapter's getPageTitle.
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);

        if (this.getArguments() != null && this.getArguments().containsKey("detail_location")) {
            URI uri = NavigationKey.create(this.getArguments().getString("detail_location"));
            // The URI's host picks the page: orbit gives 1, info gives 2, anything else 0. The
            // string switch needs a non-null host and throws NullPointerException otherwise.
            String key = uri.getHost();
            switch (key) {
                case "orbit":
                    pager.setCurrentItem(1);
                    break;
                case "info":
                    pager.setCurrentItem(2);
                    break;
                default:
                    pager.setCurrentItem(0);
                    break;
            }
        }

        return view;
    }
}
