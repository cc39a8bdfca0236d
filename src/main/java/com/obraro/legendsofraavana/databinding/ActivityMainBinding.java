/*
 * Holds typed references to the main activity layout's views: an error dialog card, its text box
 * and a fragment container view, each in a final field. Both inflate paths end in bind. bind
 * resolves the three views in order and builds the binding only when all are present; otherwise it
 * throws with the first id it could not find.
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

import com.obraro.legendsofraavana.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CardView activityErrorDialogCard;

  @NonNull
  public final TextView activityErrorDialogTextBox;

  @NonNull
  public final FragmentContainerView navHostFragmentContentMain;

  /**
   * Called only from bind once all three views were found, so no field is ever null.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CardView activityErrorDialogCard, @NonNull TextView activityErrorDialogTextBox,
      @NonNull FragmentContainerView navHostFragmentContentMain) {
    this.rootView = rootView;
    this.activityErrorDialogCard = activityErrorDialogCard;
    this.activityErrorDialogTextBox = activityErrorDialogTextBox;
    this.navHostFragmentContentMain = navHostFragmentContentMain;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the root's layout params match that container. Attaching is left to
    // addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in the order card, text box, container. If both the card and the container are
    // absent, the break happens at the card, so id names R.id.activity_error_dialog_card and the
    // container is never checked.
    missingId: {
      id = R.id.activity_error_dialog_card;
      CardView activityErrorDialogCard = ViewBindings.findChildViewById(rootView, id);
      if (activityErrorDialogCard == null) {
        break missingId;
      }

      id = R.id.activity_error_dialog_text_box;
      TextView activityErrorDialogTextBox = ViewBindings.findChildViewById(rootView, id);
      if (activityErrorDialogTextBox == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment_content_main;
      FragmentContainerView navHostFragmentContentMain = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragmentContentMain == null) {
        break missingId;
      }

      // Casting to CoordinatorLayout requires the layout root to be one; otherwise a
      // ClassCastException is thrown here instead of the missing-view exception.
      return new ActivityMainBinding((CoordinatorLayout) rootView, activityErrorDialogCard,
          activityErrorDialogTextBox, navHostFragmentContentMain);
    }
    // Names the first missing view, e.g.
    // "com.obraro.legendsofraavana:id/nav_host_fragment_content_main".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
