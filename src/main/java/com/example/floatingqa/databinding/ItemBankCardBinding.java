/*
 * Binds the item_bank_card layout, whose root is a MaterialCardView, to references for its five
 * child views. The inflate overloads inflate the layout and then call bind, and bind can also wrap
 * an already inflated item view. bind finds each id in order and throws at the first one missing,
 * so a returned binding always has every field set.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

public final class ItemBankCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final AppCompatImageButton btnMenu;

  @NonNull
  public final TextView cardCount;

  @NonNull
  public final AppCompatImageView cardIcon;

  @NonNull
  public final TextView cardName;

  @NonNull
  public final Chip chipDelete;

  /**
   * Private, so bind is the only path to an instance; the argument order matches the field order.
   */
  private ItemBankCardBinding(@NonNull MaterialCardView rootView,
      @NonNull AppCompatImageButton btnMenu, @NonNull TextView cardCount,
      @NonNull AppCompatImageView cardIcon, @NonNull TextView cardName, @NonNull Chip chipDelete) {
    this.rootView = rootView;
    this.btnMenu = btnMenu;
    this.cardCount = cardCount;
    this.cardIcon = cardIcon;
    this.cardName = cardName;
    this.chipDelete = chipDelete;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBankCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and adds manually, so parent must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static ItemBankCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bank_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Breaks at the first null lookup with id holding that view's id. For example, if btn_menu and
   * card_count exist but card_icon does not, the exception names card_icon.
   */
  @NonNull
  public static ItemBankCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_menu;
      AppCompatImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.card_count;
      TextView cardCount = ViewBindings.findChildViewById(rootView, id);
      if (cardCount == null) {
        break missingId;
      }

      id = R.id.card_icon;
      AppCompatImageView cardIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardIcon == null) {
        break missingId;
      }

      id = R.id.card_name;
      TextView cardName = ViewBindings.findChildViewById(rootView, id);
      if (cardName == null) {
        break missingId;
      }

      id = R.id.chip_delete;
      Chip chipDelete = ViewBindings.findChildViewById(rootView, id);
      if (chipDelete == null) {
        break missingId;
      }

      // The cast requires the item root to be a MaterialCardView, or ClassCastException is thrown
      // here.
      return new ItemBankCardBinding((MaterialCardView) rootView, btnMenu, cardCount, cardIcon,
          cardName, chipDelete);
    }
    // Reached only after a break, so id always names a view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
