/*
 * Base fragment whose message hook and data getter do nothing unless a subclass overrides them.
 */
package se.cytatia.bim.fragment;

import android.support.v4.app.Fragment;

public abstract class SuperFragment extends Fragment
{
	public void onMessage(int which)
	{
	}

	public Object getData()
	{
		return null;
	}
}
