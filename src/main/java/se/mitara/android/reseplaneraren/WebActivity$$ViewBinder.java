/*
 * Butter Knife binder that assigns WebActivity's webView field from the view with id webview,
 * fails if that view is missing, and clears the field on unbind.
 */
package se.mitara.android.reseplaneraren;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

public class WebActivity$$ViewBinder<T extends se.mitara.android.reseplaneraren.WebActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.webView = (WebView) finder.castView((View) finder.findRequiredView(source, R.id.webview, "field 'webView'"), R.id.webview, "field 'webView'");
  }

  @Override
  public void unbind(T target) {
    target.webView = null;
  }
}
