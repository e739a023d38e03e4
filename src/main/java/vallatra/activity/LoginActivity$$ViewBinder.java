/*
 * Looks up each view that LoginActivity declares, casts it to the field's type and assigns it to
 * the activity, and sends login-button clicks to login(). unbind clears the same six fields. Every
 * lookup uses findRequiredView, so an id missing from the layout fails during binding instead of
 * leaving a null field.
 */
package vallatra.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.vallatra.fleetmanager.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The btnLogin view is kept in a local because it is used twice: it is cast into loginButton
    // and it also gets the click listener.
    view = finder.findRequiredView(source, R.id.btnLogin, "field 'loginButton' and method 'login'");
    target.loginButton = finder.castView(view, R.id.btnLogin, "field 'loginButton'");
    // ButterKnife's DebouncingOnClickListener ignores clicks that follow too closely on an
    // accepted one, so a quick double tap does not start login() twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.login();
      }
    });
    target.userIdEditText = finder.castView(finder.findRequiredView(source, R.id.userIdEditText, "field 'userIdEditText'"), R.id.userIdEditText, "field 'userIdEditText'");
    target.passwordEditText = finder.castView(finder.findRequiredView(source, R.id.passwordView, "field 'passwordEditText'"), R.id.passwordView, "field 'passwordEditText'");
    target.passwordViewTIL = finder.castView(finder.findRequiredView(source, R.id.password_til, "field 'passwordViewTIL'"), R.id.password_til, "field 'passwordViewTIL'");
    target._signupLink = finder.castView(finder.findRequiredView(source, R.id.link_signup, "field '_signupLink'"), R.id.link_signup, "field '_signupLink'");
    target._forgetPasswordTextView = finder.castView(finder.findRequiredView(source, R.id.forgetPasswordTextView, "field '_forgetPasswordTextView'"), R.id.forgetPasswordTextView, "field '_forgetPasswordTextView'");
  }

  /**
   * Only the field references are cleared. The click listener attached in bind stays on the view.
   */
  @Override public void unbind(T target) {
    target.loginButton = null;
    target.userIdEditText = null;
    target.passwordEditText = null;
    target.passwordViewTIL = null;
    target._signupLink = null;
    target._forgetPasswordTextView = null;
  }
}
