/*
 * Holds typed references to the weapon store fragment's views. The root is a FrameLayout that
 * contains a progress bar, a title, a RecyclerView list, and a notification card with its text
 * box. Callers get an instance through inflate, which builds the tree and delegates to bind, or
 * they call bind directly on a view already inflated from the same layout. bind checks five ids in
 * field order and creates the instance only when every one resolves.
 */
package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obraro.legendsofraavana.R;

public final class FragmentBuyWeaponBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar StoreInitializeProgressBar;

  @NonNull
  public final TextView freeWeaponFragmentTitle;

  @NonNull
  public final RecyclerView purchaseListRecyclerView;

  @NonNull
  public final CardView weaponStoreNotificationCard;

  @NonNull
  public final TextView weaponStoreNotificationTextBox;

  /**
   * The fields are final and assigned once here, so a binding always points at the views of the
   * tree it was built from; a newly inflated tree needs its own bind call.
   */
  private FragmentBuyWeaponBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar StoreInitializeProgressBar, @NonNull TextView freeWeaponFragmentTitle,
      @NonNull RecyclerView purchaseListRecyclerView,
      @NonNull CardView weaponStoreNotificationCard,
      @NonNull TextView weaponStoreNotificationTextBox) {
    this.rootView = rootView;
    this.StoreInitializeProgressBar = StoreInitializeProgressBar;
    this.freeWeaponFragmentTitle = freeWeaponFragmentTitle;
    this.purchaseListRecyclerView = purchaseListRecyclerView;
    this.weaponStoreNotificationCard = weaponStoreNotificationCard;
    this.weaponStoreNotificationTextBox = weaponStoreNotificationTextBox;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The return type narrows ViewBinding's View to FrameLayout, so callers need no cast to use
    // FrameLayout methods.
    return rootView;
  }

  @NonNull
  public static FragmentBuyWeaponBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBuyWeaponBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, whatever the flag. A non-null parent only shapes the root's layout
    // params, and attaching is done by addView below, which fails on a null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_buy_weapon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBuyWeaponBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The progress bar is checked first. If it is missing, the other four ids are never
      // searched, and id stays at R.id.StoreInitializeProgressBar for the error message.
      id = R.id.StoreInitializeProgressBar;
      ProgressBar StoreInitializeProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (StoreInitializeProgressBar == null) {
        break missingId;
      }

      id = R.id.free_weapon_fragment_title;
      TextView freeWeaponFragmentTitle = ViewBindings.findChildViewById(rootView, id);
      if (freeWeaponFragmentTitle == null) {
        break missingId;
      }

      id = R.id.purchase_list_recycler_view;
      RecyclerView purchaseListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseListRecyclerView == null) {
        break missingId;
      }

      id = R.id.weapon_store_notification_card;
      CardView weaponStoreNotificationCard = ViewBindings.findChildViewById(rootView, id);
      if (weaponStoreNotificationCard == null) {
        break missingId;
      }

      id = R.id.weapon_store_notification_text_box;
      TextView weaponStoreNotificationTextBox = ViewBindings.findChildViewById(rootView, id);
      if (weaponStoreNotificationTextBox == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed. The argument order must match the
      // constructor's parameters; the two TextView arguments could be swapped without a compile
      // error.
      return new FragmentBuyWeaponBinding((FrameLayout) rootView, StoreInitializeProgressBar,
          freeWeaponFragmentTitle, purchaseListRecyclerView, weaponStoreNotificationCard,
          weaponStoreNotificationTextBox);
    }
    // Names the missing view, e.g.
    // "com.obraro.legendsofraavana:id/weapon_store_notification_text_box".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
