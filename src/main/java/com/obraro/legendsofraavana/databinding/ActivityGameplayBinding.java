/*
 * Holds typed references to the views of the gameplay activity layout, so callers read them
 * through final fields instead of looking each id up. Either inflate overload builds the view tree
 * and passes its root to bind. bind finds the four required views in a fixed order and either
 * returns a filled binding or throws, naming the id it could not find. After construction the
 * object never changes.
 */
package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.obraro.legendsofraavana.R;

public final class ActivityGameplayBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView authenticationAlertDialog;

  @NonNull
  public final CardView gameplayActivityCloseDialogBox;

  @NonNull
  public final FragmentContainerView gameplayActivityContainerView;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityGameplayBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView authenticationAlertDialog,
      @NonNull CardView gameplayActivityCloseDialogBox,
      @NonNull FragmentContainerView gameplayActivityContainerView,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.authenticationAlertDialog = authenticationAlertDialog;
    this.gameplayActivityCloseDialogBox = gameplayActivityCloseDialogBox;
    this.gameplayActivityContainerView = gameplayActivityContainerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGameplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGameplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. Passing parent still lets it build the root's
    // layout params from that container. Attaching happens by hand below, so attachToParent set to
    // true needs a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_gameplay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGameplayBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block and skips the return, leaving id at the id that
    // failed. For example, if only the toolbar is absent, the first three lookups pass and id is
    // R.id.toolbar when the throw runs.
    missingId: {
      id = R.id.authentication_alert_dialog;
      TextView authenticationAlertDialog = ViewBindings.findChildViewById(rootView, id);
      if (authenticationAlertDialog == null) {
        break missingId;
      }

      id = R.id.gameplay_activity_close_dialog_box;
      CardView gameplayActivityCloseDialogBox = ViewBindings.findChildViewById(rootView, id);
      if (gameplayActivityCloseDialogBox == null) {
        break missingId;
      }

      id = R.id.gameplay_activity_container_view;
      FragmentContainerView gameplayActivityContainerView = ViewBindings.findChildViewById(rootView, id);
      if (gameplayActivityContainerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a CoordinatorLayout; any other root type raises
      // ClassCastException here rather than the missing-view error.
      return new ActivityGameplayBinding((CoordinatorLayout) rootView, authenticationAlertDialog,
          gameplayActivityCloseDialogBox, gameplayActivityContainerView, toolbar);
    }
    // The search stops at the first missing view, so only that one is named, e.g.
    // "com.obraro.legendsofraavana:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
