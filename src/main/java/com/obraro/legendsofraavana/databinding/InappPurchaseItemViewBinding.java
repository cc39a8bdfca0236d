package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obraro.legendsofraavana.R;

/**
 * This class provides a convenient way to access the views inside a layout
 * file without having to use the findViewById method each time you want to
 * access a view. With this class, you can access the views directly from the
 * layout file, and the binding object will handle the task of performing a
 * lookup and caching the view for you.
 */
public final class InappPurchaseItemViewBinding implements ViewBinding {
  /**
   * rootView and rewardedArmourCard refer to the same CardView, the layout's top-level element.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView rewardedArmourCard;

  @NonNull
  public final Button skuBuyButton;

  @NonNull
  public final TextView skuDescription;

  @NonNull
  public final ImageView skuImage;

  @NonNull
  public final TextView skuPrice;

  @NonNull
  public final TextView skuTitle;

  /**
   * Private, so instances come only from bind. The TextView arguments are interchangeable at
   * compile time, so their order must match the call in bind.
   */
  private InappPurchaseItemViewBinding(@NonNull CardView rootView,
      @NonNull CardView rewardedArmourCard, @NonNull Button skuBuyButton,
      @NonNull TextView skuDescription, @NonNull ImageView skuImage, @NonNull TextView skuPrice,
      @NonNull TextView skuTitle) {
    this.rootView = rootView;
    this.rewardedArmourCard = rewardedArmourCard;
    this.skuBuyButton = skuBuyButton;
    this.skuDescription = skuDescription;
    this.skuImage = skuImage;
    this.skuPrice = skuPrice;
    this.skuTitle = skuTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static InappPurchaseItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, or addView throws NullPointerException.
   */
  @NonNull
  public static InappPurchaseItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching happens below so the inflated card, not
    // the parent, reaches bind.
    View root = inflater.inflate(R.layout.inapp_purchase_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InappPurchaseItemViewBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the exception below.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a CardView throws
      // ClassCastException instead of the missing-view error.
      CardView rewardedArmourCard = (CardView) rootView;

      id = R.id.sku_buy_button;
      Button skuBuyButton = ViewBindings.findChildViewById(rootView, id);
      if (skuBuyButton == null) {
        break missingId;
      }

      id = R.id.sku_description;
      TextView skuDescription = ViewBindings.findChildViewById(rootView, id);
      if (skuDescription == null) {
        break missingId;
      }

      id = R.id.sku_image;
      ImageView skuImage = ViewBindings.findChildViewById(rootView, id);
      if (skuImage == null) {
        break missingId;
      }

      id = R.id.sku_price;
      TextView skuPrice = ViewBindings.findChildViewById(rootView, id);
      if (skuPrice == null) {
        break missingId;
      }

      id = R.id.sku_title;
      TextView skuTitle = ViewBindings.findChildViewById(rootView, id);
      if (skuTitle == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as rewardedArmourCard.
      return new InappPurchaseItemViewBinding((CardView) rootView, rewardedArmourCard, skuBuyButton,
          skuDescription, skuImage, skuPrice, skuTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
