/*
 * Base list fragment that adds nothing to ListFragment.
 */
package se.cytatia.bim.fragment;

import android.support.v4.app.ListFragment;

public class SuperListFragment extends ListFragment
{
}
