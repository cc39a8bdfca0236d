package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obraro.legendsofraavana.R;

/**
 * Holds the views of the weaponlist_item_view layout, one row of the weapon list. The image and
 * the quantity text must both be present before a binding is returned.
 */
public final class WeaponlistItemViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView weaponListItemImage;

  @NonNull
  public final TextView weaponListItemQuantity;

  private WeaponlistItemViewBinding(@NonNull CardView rootView,
      @NonNull ImageView weaponListItemImage, @NonNull TextView weaponListItemQuantity) {
    this.rootView = rootView;
    this.weaponListItemImage = weaponListItemImage;
    this.weaponListItemQuantity = weaponListItemQuantity;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static WeaponlistItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WeaponlistItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here. The addView below does the attaching,
    // so the view is added once.
    View root = inflater.inflate(R.layout.weaponlist_item_view, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeaponlistItemViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.weaponListItemImage;
      ImageView weaponListItemImage = ViewBindings.findChildViewById(rootView, id);
      if (weaponListItemImage == null) {
        break missingId;
      }

      id = R.id.weaponListItemQuantity;
      TextView weaponListItemQuantity = ViewBindings.findChildViewById(rootView, id);
      if (weaponListItemQuantity == null) {
        break missingId;
      }

      // rootView must be a CardView, or this cast throws.
      return new WeaponlistItemViewBinding((CardView) rootView, weaponListItemImage,
          weaponListItemQuantity);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
