package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.GetAgreementControl;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Fragment class showing user agreement in a web view.</p>
 * <p/>
 * To be able to instantiate fragment use newInstance method.
 */
public class UserAgreementFragment extends SuperFragment implements OnHttpModelControlListener {

	private OnFragmentActivityListener listener;
	private WebView webView;

	// ================================================================================================
	// Private methods.
	// ================================================================================================

	/**
	 * Load html contents to web view.
	 */
	private void loadHtml(final String baseURL, final String data) {
		// TextUtils.isEmpty rejects null and "", and the trim check also rejects whitespace-only
		// bodies, so a blank response shows the retrieval error instead of an empty page.
		if (!TextUtils.isEmpty(data) && data.trim().length() > 0) {
			webView.loadDataWithBaseURL(baseURL, data, "text/html", "utf8", null);
		} else {
			showAgreementRetrievalError();
		}
	}

	/**
	 * The url is stored under a key that only this class's getUserAgreementUrl reads; subclasses
	 * store and read their own key.
	 */
	public static UserAgreementFragment newInstance(final String url) {
		UserAgreementFragment f = new UserAgreementFragment();
		Bundle args = new Bundle();
		args.putSerializable("UserAgreementFragment-url", url);
		f.setArguments(args);
		return f;
	}

	/**
	 * Show agreement retrieval error dialog.
	 */
	private void showAgreementRetrievalError() {
		SHError error = new SHError("0", getString(R.string.register_screen_dialog_agreement_error_title_str),
				getString(R.string.register_screen_dialog_agreement_error_boody_str));
		showError(error);
	}

	/**
	 * Show error dialog.
	 */
	private void showError(SHError error) {
		// Any failure while showing the error, for example after the fragment is detached, is
		// reported to analytics instead of crashing.
		try {
			listener.enableProgressBar(false);
			// Clearing the document removes any partly loaded or error page from the web view
			// before the dialog covers it.
			webView.loadUrl("javascript:document.open();document.close();");
			showErrorDialog(error);
		} catch (Exception ex) {
			AnalyticsTracker.getInstance().reportException(ex);
		}
	}

	/**
	 * Error alert dialog an using finish live cycle method on main activity.
	 */
	private void showErrorDialog(final SHError error) {
		final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(),
				error.getDetailLabel(), R.string.dialog_default_ok, 0);
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onPositiveButton() {
				dialog.dismiss();
				// Pressing OK on the error dialog passes ON_ERROR to the activity listener.
				listener.onFinish(FinishMsgId.ON_ERROR);
			}

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {

			}
		});
		// The dialog uses the support fragment manager, so getActivity() must not be null when an
		// error is shown.
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	// ================================================================================================
	// Public methods.
	// ================================================================================================

	/**
	 * Use this method to be able to receives the correct url from bundle arguments.
	 */
	public String getUserAgreementUrl() {
		// Returns null if newInstance was not used to create the fragment, since no url was put in
		// the arguments.
		return (String) getArguments().getSerializable("UserAgreementFragment-url");
	}

	// ================================================================================================
	// Override methods.
	// ================================================================================================

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// The hosting activity must implement OnFragmentActivityListener; every callback below
			// uses it without a null check.
			listener = (OnFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.user_agreement_vebview_fragment, container, false);

		webView = (WebView) view.findViewById(R.id.user_agreement_webview);
		// This client is replaced further down by the one that handles page events and links.
		webView.setWebViewClient(new WebViewClient());

		// The progress bar stays on until the page reaches 100% progress, finishes loading or
		// fails.
		listener.enableProgressBar(true);

		// Enable zoom.
		webView.getSettings().setSupportZoom(true);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Both this and onPageFinished report REGISTER_USER_AGREEMENT_DISPLAYED, so the
				// listener can receive it more than once for one load.
				if (newProgress == 100) {
					listener.enableProgressBar(false);
					listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED);
				}
			}
		});

		// Links clicked in the agreement are opened outside this webview.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.enableProgressBar(false);
				listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A load error replaces the page with a generic communication error and its
				// dialog.
				super.onReceivedError(view, errorCode, description, failingUrl);
				SHError error = new SHError("", Localizer.getDefaultCommunicationErrorTitle(),
						Localizer.getDefaultErrorBody());
				showError(error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Returning true keeps the web view on the agreement; every link goes to an
				// external ACTION_VIEW intent.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(i);
				return true;
			}
		});

		// invoke focus
		webView.requestFocus(View.FOCUS_DOWN);
		// Returning false lets the web view still handle the touch; this listener only restores
		// focus on down and up.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!view.hasFocus()) {
						view.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Get user agreement from server.
		GetAgreementControl getUserAgreement = new GetAgreementControl(getUserAgreementUrl(), this, getResources()
				.openRawResource(R.raw.keystore));
		// The request is started each time the view is created, and its answer arrives in onData,
		// onError or onMessage.
		getUserAgreement.execute();

		return view;
	}

	@Override
	public void onData(final Object data, final Object object) {
		try {
			// The agreement URL is the base URL for relative links, and data must be a String or the
			// cast fails and is reported.
			loadHtml(getUserAgreementUrl(), (String) data);
		} catch (Exception ex) {
			AnalyticsTracker.getInstance().reportException(ex);
		}
	}

	@Override
	public void onError(final SHError error) {
		try {
			showAgreementRetrievalError();
		} catch (Exception ex) {
			AnalyticsTracker.getInstance().reportException(ex);
		}
	}

	@Override
	public void onMessage(final int code) {
		// Only ON_KEY_BACK is handled, and it is passed on to the activity as REGISTER_ON_BACK.
		if (code == BimMsgId.ON_KEY_BACK) {
			listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnState = false;
		switch (item.getItemId()) {
		// The register next action passes REGISTER_USER_AGREEMENT_CONFIRM_OK to the activity.
		case R.id.ic_register_next:
			listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK);
			returnState = true;
			break;
		default:
			returnState = super.onOptionsItemSelected(item);
			break;
		}
		return returnState;
	}

}
