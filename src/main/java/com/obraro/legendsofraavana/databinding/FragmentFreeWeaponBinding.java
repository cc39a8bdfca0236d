/*
 * Holds typed references to the free weapon fragment's seventeen views, including the FrameLayout
 * root. Apart from the progress bar, title, scroll view, container and a purchase status card with
 * its text, it holds two matching five-view sets, one for a rewarded armour offer and one for a
 * rewarded fire arrow offer. inflate builds the view tree and hands its root to bind. bind
 * resolves sixteen ids one after another and creates the binding only if all of them are found;
 * the first missing id stops the search and is reported in the exception.
 */
package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obraro.legendsofraavana.R;

public final class FragmentFreeWeaponBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar FreeStoreInitializeProgressBar;

  @NonNull
  public final LinearLayout containerFreeWeapon;

  @NonNull
  public final TextView freeWeaponFragmentTitle;

  @NonNull
  public final TextView purchaseAlertDialog;

  @NonNull
  public final CardView purchaseStatusDialogBox;

  /**
   * The five rewardedArmour fields (button, card, description, image and title) form one set, and
   * the rewardedFireArrow fields declared further down repeat the same shape; bind looks up each
   * set consecutively in that order.
   */
  @NonNull
  public final Button rewardedArmourAdButton;

  @NonNull
  public final CardView rewardedArmourCard;

  @NonNull
  public final TextView rewardedArmourDescription;

  @NonNull
  public final ImageView rewardedArmourImage;

  @NonNull
  public final TextView rewardedArmourTitle;

  @NonNull
  public final Button rewardedFireArrowAdButton;

  @NonNull
  public final CardView rewardedFireArrowCard;

  @NonNull
  public final TextView rewardedFireArrowDescription;

  @NonNull
  public final ImageView rewardedFireArrowImage;

  @NonNull
  public final TextView rewardedFireArrowTitle;

  @NonNull
  public final ScrollView scrollViewFreeWeapon;

  /**
   * Many parameters share a type; there are seven TextViews, three CardViews, two Buttons and two
   * ImageViews. Swapping two arguments of the same type would compile but store the wrong view in
   * a field, so the call in bind must keep this exact order.
   */
  private FragmentFreeWeaponBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar FreeStoreInitializeProgressBar,
      @NonNull LinearLayout containerFreeWeapon, @NonNull TextView freeWeaponFragmentTitle,
      @NonNull TextView purchaseAlertDialog, @NonNull CardView purchaseStatusDialogBox,
      @NonNull Button rewardedArmourAdButton, @NonNull CardView rewardedArmourCard,
      @NonNull TextView rewardedArmourDescription, @NonNull ImageView rewardedArmourImage,
      @NonNull TextView rewardedArmourTitle, @NonNull Button rewardedFireArrowAdButton,
      @NonNull CardView rewardedFireArrowCard, @NonNull TextView rewardedFireArrowDescription,
      @NonNull ImageView rewardedFireArrowImage, @NonNull TextView rewardedFireArrowTitle,
      @NonNull ScrollView scrollViewFreeWeapon) {
    this.rootView = rootView;
    this.FreeStoreInitializeProgressBar = FreeStoreInitializeProgressBar;
    this.containerFreeWeapon = containerFreeWeapon;
    this.freeWeaponFragmentTitle = freeWeaponFragmentTitle;
    this.purchaseAlertDialog = purchaseAlertDialog;
    this.purchaseStatusDialogBox = purchaseStatusDialogBox;
    this.rewardedArmourAdButton = rewardedArmourAdButton;
    this.rewardedArmourCard = rewardedArmourCard;
    this.rewardedArmourDescription = rewardedArmourDescription;
    this.rewardedArmourImage = rewardedArmourImage;
    this.rewardedArmourTitle = rewardedArmourTitle;
    this.rewardedFireArrowAdButton = rewardedFireArrowAdButton;
    this.rewardedFireArrowCard = rewardedFireArrowCard;
    this.rewardedFireArrowDescription = rewardedFireArrowDescription;
    this.rewardedFireArrowImage = rewardedFireArrowImage;
    this.rewardedFireArrowTitle = rewardedFireArrowTitle;
    this.scrollViewFreeWeapon = scrollViewFreeWeapon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFreeWeaponBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes get no container to be resolved against,
    // and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFreeWeaponBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. A non-null parent only supplies layout params, and the
    // manual addView below needs that parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_free_weapon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFreeWeaponBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Sixteen lookups run, each assigning id before searching, so at any break id equals the id
    // that failed. For example, if only scroll_view_free_weapon is absent, the first fifteen
    // lookups pass and the break comes at the last one.
    missingId: {
      id = R.id.FreeStoreInitializeProgressBar;
      ProgressBar FreeStoreInitializeProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (FreeStoreInitializeProgressBar == null) {
        break missingId;
      }

      id = R.id.container_free_weapon;
      LinearLayout containerFreeWeapon = ViewBindings.findChildViewById(rootView, id);
      if (containerFreeWeapon == null) {
        break missingId;
      }

      id = R.id.free_weapon_fragment_title;
      TextView freeWeaponFragmentTitle = ViewBindings.findChildViewById(rootView, id);
      if (freeWeaponFragmentTitle == null) {
        break missingId;
      }

      id = R.id.purchase_alert_dialog;
      TextView purchaseAlertDialog = ViewBindings.findChildViewById(rootView, id);
      if (purchaseAlertDialog == null) {
        break missingId;
      }

      id = R.id.purchase_status_dialog_box;
      CardView purchaseStatusDialogBox = ViewBindings.findChildViewById(rootView, id);
      if (purchaseStatusDialogBox == null) {
        break missingId;
      }

      // The armour set is resolved as button, card, description, image, title, and the fire arrow
      // set below follows the same order.
      id = R.id.rewarded_armour_ad_button;
      Button rewardedArmourAdButton = ViewBindings.findChildViewById(rootView, id);
      if (rewardedArmourAdButton == null) {
        break missingId;
      }

      id = R.id.rewarded_armour_card;
      CardView rewardedArmourCard = ViewBindings.findChildViewById(rootView, id);
      if (rewardedArmourCard == null) {
        break missingId;
      }

      id = R.id.rewarded_armour_description;
      TextView rewardedArmourDescription = ViewBindings.findChildViewById(rootView, id);
      if (rewardedArmourDescription == null) {
        break missingId;
      }

      id = R.id.rewarded_armour_image;
      ImageView rewardedArmourImage = ViewBindings.findChildViewById(rootView, id);
      if (rewardedArmourImage == null) {
        break missingId;
      }

      id = R.id.rewarded_armour_title;
      TextView rewardedArmourTitle = ViewBindings.findChildViewById(rootView, id);
      if (rewardedArmourTitle == null) {
        break missingId;
      }

      id = R.id.rewarded_fire_arrow_ad_button;
      Button rewardedFireArrowAdButton = ViewBindings.findChildViewById(rootView, id);
      if (rewardedFireArrowAdButton == null) {
        break missingId;
      }

      id = R.id.rewarded_fire_arrow_card;
      CardView rewardedFireArrowCard = ViewBindings.findChildViewById(rootView, id);
      if (rewardedFireArrowCard == null) {
        break missingId;
      }

      id = R.id.rewarded_fire_arrow_description;
      TextView rewardedFireArrowDescription = ViewBindings.findChildViewById(rootView, id);
      if (rewardedFireArrowDescription == null) {
        break missingId;
      }

      id = R.id.rewarded_fire_arrow_image;
      ImageView rewardedFireArrowImage = ViewBindings.findChildViewById(rootView, id);
      if (rewardedFireArrowImage == null) {
        break missingId;
      }

      id = R.id.rewarded_fire_arrow_title;
      TextView rewardedFireArrowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rewardedFireArrowTitle == null) {
        break missingId;
      }

      id = R.id.scroll_view_free_weapon;
      ScrollView scrollViewFreeWeapon = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewFreeWeapon == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws ClassCastException. The arguments
      // follow the constructor's parameter order exactly, which keeps same-typed views in their
      // intended fields.
      return new FragmentFreeWeaponBinding((FrameLayout) rootView, FreeStoreInitializeProgressBar,
          containerFreeWeapon, freeWeaponFragmentTitle, purchaseAlertDialog, purchaseStatusDialogBox,
          rewardedArmourAdButton, rewardedArmourCard, rewardedArmourDescription, rewardedArmourImage,
          rewardedArmourTitle, rewardedFireArrowAdButton, rewardedFireArrowCard,
          rewardedFireArrowDescription, rewardedFireArrowImage, rewardedFireArrowTitle,
          scrollViewFreeWeapon);
    }
    // Only the first missing view is named, e.g.
    // "com.obraro.legendsofraavana:id/rewarded_armour_image". The exception is a
    // NullPointerException, so callers catching other types will not see it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
