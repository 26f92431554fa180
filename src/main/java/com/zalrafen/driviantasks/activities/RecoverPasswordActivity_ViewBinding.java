/*
 * Connects RecoverPasswordActivity's annotated fields and click methods to views in its layout,
 * and undoes those links in unbind. The constructor looks up four views by id and wires the back
 * and recover buttons to backButton() and recoverButton(). It keeps the two button views so unbind
 * can detach their listeners. unbind works only once.
 */
package com.zalrafen.driviantasks.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class RecoverPasswordActivity_ViewBinding implements Unbinder {
  private RecoverPasswordActivity target;

  private View view7f09007a;

  private View view7f0902de;

  @UiThread
  public RecoverPasswordActivity_ViewBinding(RecoverPasswordActivity target) {
    // Uses the window's decor view as the root for lookups, so the layout must already be set;
    // onCreate calls ButterKnife.bind after setContentView for this reason.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RecoverPasswordActivity_ViewBinding(final RecoverPasswordActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the view is missing or has a different type; the quoted field name is used in that
    // error message.
    target.recoverContainer = Utils.findRequiredViewAsType(source, R.id.recoverContainer, "field 'recoverContainer'", LinearLayout.class);
    target.recoverSpinner = Utils.findRequiredViewAsType(source, R.id.recoverSpinner, "field 'recoverSpinner'", ProgressBar.class);
    target.recoverEmail = Utils.findRequiredViewAsType(source, R.id.recoverEmail, "field 'recoverEmail'", EditText.class);
    target.recoverErrorMessage = Utils.findRequiredViewAsType(source, R.id.recoverErrorMessage, "field 'recoverErrorMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.backButton, "method 'backButton'");
    view7f09007a = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap cannot call the
    // target method twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.recoverButton, "method 'recoverButton'");
    view7f0902de = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.recoverButton();
      }
    });
  }

  @Override
  public void unbind() {
    RecoverPasswordActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recoverContainer = null;
    target.recoverSpinner = null;
    target.recoverEmail = null;
    target.recoverErrorMessage = null;

    // Removing the listeners stops the button views from keeping the activity reachable through
    // the anonymous listener objects.
    view7f09007a.setOnClickListener(null);
    view7f09007a = null;
    view7f0902de.setOnClickListener(null);
    view7f0902de = null;
  }
}
