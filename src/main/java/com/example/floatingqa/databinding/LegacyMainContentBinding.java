/*
 * Binds the views of the legacy_main_content layout to typed, final fields, so callers can reach
 * each view without doing their own lookups. Either inflate overload builds the view tree and
 * hands its root to bind. bind resolves every required id under that root, stops at the first one
 * not found, and otherwise passes all the views to the private constructor. The resulting object
 * holds nothing but these references, and getRoot returns the ScrollView that was bound.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Every field is set once in the constructor, and only bind creates instances, so a caller either
 * gets an object with all views present or an exception.
 */
public final class LegacyMainContentBinding implements ViewBinding {
  /**
   * Kept private and typed as ScrollView; callers reach it through getRoot, which the ViewBinding
   * interface requires.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout appearanceContent;

  @NonNull
  public final LinearLayout appearanceHeader;

  @NonNull
  public final TextView appearanceToggle;

  @NonNull
  public final Button btnAccessibility;

  @NonNull
  public final Button btnAdminLogin;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnImport;

  @NonNull
  public final Button btnOverlay;

  @NonNull
  public final Button btnRestoreBuiltin;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnSetPassword;

  @NonNull
  public final Button btnToggle;

  @NonNull
  public final MaterialCardView cardLibrary;

  @NonNull
  public final LinearLayout containerBgColors;

  @NonNull
  public final LinearLayout containerTextColors;

  @NonNull
  public final LinearLayout libraryList;

  @NonNull
  public final LinearLayout previewFwBox;

  @NonNull
  public final TextView previewFwText;

  @NonNull
  public final RadioButton radioAiFirst;

  /**
   * Held as a RadioGroup, apart from the three RadioButton fields; bind looks up the group and
   * each button by their own ids.
   */
  @NonNull
  public final RadioGroup radioFloatMatchMode;

  @NonNull
  public final RadioButton radioPreferLocal;

  @NonNull
  public final RadioButton radioStrict;

  @NonNull
  public final SeekBar seekAlpha;

  @NonNull
  public final TextView tvAppTitle;

  @NonNull
  public final TextView tvAuthState;

  @NonNull
  public final TextView tvLibraryEmpty;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so bind is the only way in. It stores its arguments without checks and relies on bind
   * to have rejected nulls already. The parameter order must match the argument order in bind:
   * several neighbours share a type, so a swap would still compile and silently bind the wrong
   * view.
   */
  private LegacyMainContentBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout appearanceContent, @NonNull LinearLayout appearanceHeader,
      @NonNull TextView appearanceToggle, @NonNull Button btnAccessibility,
      @NonNull Button btnAdminLogin, @NonNull Button btnCheckUpdate, @NonNull Button btnImport,
      @NonNull Button btnOverlay, @NonNull Button btnRestoreBuiltin, @NonNull Button btnScan,
      @NonNull Button btnSetPassword, @NonNull Button btnToggle,
      @NonNull MaterialCardView cardLibrary, @NonNull LinearLayout containerBgColors,
      @NonNull LinearLayout containerTextColors, @NonNull LinearLayout libraryList,
      @NonNull LinearLayout previewFwBox, @NonNull TextView previewFwText,
      @NonNull RadioButton radioAiFirst, @NonNull RadioGroup radioFloatMatchMode,
      @NonNull RadioButton radioPreferLocal, @NonNull RadioButton radioStrict,
      @NonNull SeekBar seekAlpha, @NonNull TextView tvAppTitle, @NonNull TextView tvAuthState,
      @NonNull TextView tvLibraryEmpty, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.appearanceContent = appearanceContent;
    this.appearanceHeader = appearanceHeader;
    this.appearanceToggle = appearanceToggle;
    this.btnAccessibility = btnAccessibility;
    this.btnAdminLogin = btnAdminLogin;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnImport = btnImport;
    this.btnOverlay = btnOverlay;
    this.btnRestoreBuiltin = btnRestoreBuiltin;
    this.btnScan = btnScan;
    this.btnSetPassword = btnSetPassword;
    this.btnToggle = btnToggle;
    this.cardLibrary = cardLibrary;
    this.containerBgColors = containerBgColors;
    this.containerTextColors = containerTextColors;
    this.libraryList = libraryList;
    this.previewFwBox = previewFwBox;
    this.previewFwText = previewFwText;
    this.radioAiFirst = radioAiFirst;
    this.radioFloatMatchMode = radioFloatMatchMode;
    this.radioPreferLocal = radioPreferLocal;
    this.radioStrict = radioStrict;
    this.seekAlpha = seekAlpha;
    this.tvAppTitle = tvAppTitle;
    this.tvAuthState = tvAuthState;
    this.tvLibraryEmpty = tvLibraryEmpty;
    this.tvStatus = tvStatus;
  }

  /**
   * Returns the same ScrollView that was passed to bind, which is the root of the inflated layout,
   * not the parent given to inflate.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for the three-argument overload with no parent and no attaching, so the inflated root
   * gets no layout params from a parent.
   */
  @NonNull
  public static LegacyMainContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attaching switched off, so LayoutInflater returns the layout's own root
   * rather than the parent. When attaching is wanted, the root is added to parent afterwards by
   * hand. Passing parent to the inflater still lets the root take layout params generated by that
   * parent.
   */
  @NonNull
  public static LegacyMainContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.legacy_main_content, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if bind then throws, the root is already in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on a view tree that already exists, such as one inflated elsewhere. Each id is looked up
   * with ViewBindings.findChildViewById under rootView, in the same order as the fields. The first
   * lookup that returns null ends the method through bindNullIdFailure, so only one missing id is
   * reported even if several are absent. For example, if btn_import were missing, the ids from
   * appearance_content through btn_check_update would be found and the error would name
   * btn_import.
   */
  @NonNull
  public static LegacyMainContentBinding bind(@NonNull View rootView) {
    // Reused for every lookup so that, on failure, it holds the id whose lookup just came back
    // null.
    int id;
    id = R.id.appearance_content;
        LinearLayout appearanceContent = ViewBindings.findChildViewById(rootView, id);
        if (appearanceContent == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.appearance_header;
        LinearLayout appearanceHeader = ViewBindings.findChildViewById(rootView, id);
        if (appearanceHeader == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.appearance_toggle;
        TextView appearanceToggle = ViewBindings.findChildViewById(rootView, id);
        if (appearanceToggle == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_accessibility;
        Button btnAccessibility = ViewBindings.findChildViewById(rootView, id);
        if (btnAccessibility == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_admin_login;
        Button btnAdminLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnAdminLogin == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_check_update;
        Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
        if (btnCheckUpdate == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_import;
        Button btnImport = ViewBindings.findChildViewById(rootView, id);
        if (btnImport == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_overlay;
        Button btnOverlay = ViewBindings.findChildViewById(rootView, id);
        if (btnOverlay == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_restore_builtin;
        Button btnRestoreBuiltin = ViewBindings.findChildViewById(rootView, id);
        if (btnRestoreBuiltin == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_scan;
        Button btnScan = ViewBindings.findChildViewById(rootView, id);
        if (btnScan == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_set_password;
        Button btnSetPassword = ViewBindings.findChildViewById(rootView, id);
        if (btnSetPassword == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.btn_toggle;
        Button btnToggle = ViewBindings.findChildViewById(rootView, id);
        if (btnToggle == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.card_library;
        MaterialCardView cardLibrary = ViewBindings.findChildViewById(rootView, id);
        if (cardLibrary == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.container_bg_colors;
        LinearLayout containerBgColors = ViewBindings.findChildViewById(rootView, id);
        if (containerBgColors == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.container_text_colors;
        LinearLayout containerTextColors = ViewBindings.findChildViewById(rootView, id);
        if (containerTextColors == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.library_list;
        LinearLayout libraryList = ViewBindings.findChildViewById(rootView, id);
        if (libraryList == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.preview_fw_box;
        LinearLayout previewFwBox = ViewBindings.findChildViewById(rootView, id);
        if (previewFwBox == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.preview_fw_text;
        TextView previewFwText = ViewBindings.findChildViewById(rootView, id);
        if (previewFwText == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.radio_ai_first;
        RadioButton radioAiFirst = ViewBindings.findChildViewById(rootView, id);
        if (radioAiFirst == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.radio_float_match_mode;
        RadioGroup radioFloatMatchMode = ViewBindings.findChildViewById(rootView, id);
        if (radioFloatMatchMode == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.radio_prefer_local;
        RadioButton radioPreferLocal = ViewBindings.findChildViewById(rootView, id);
        if (radioPreferLocal == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.radio_strict;
        RadioButton radioStrict = ViewBindings.findChildViewById(rootView, id);
        if (radioStrict == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.seek_alpha;
        SeekBar seekAlpha = ViewBindings.findChildViewById(rootView, id);
        if (seekAlpha == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.tv_app_title;
        TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvAppTitle == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.tv_auth_state;
        TextView tvAuthState = ViewBindings.findChildViewById(rootView, id);
        if (tvAuthState == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.tv_library_empty;
        TextView tvLibraryEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvLibraryEmpty == null) {
          return bindNullIdFailure(rootView, id);
        }

        id = R.id.tv_status;
        TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvStatus == null) {
          return bindNullIdFailure(rootView, id);
        }

        // The cast needs rootView to be a ScrollView; any other root type throws
        // ClassCastException here, after all lookups have passed.
        return new LegacyMainContentBinding((ScrollView) rootView, appearanceContent,
                appearanceHeader, appearanceToggle, btnAccessibility, btnAdminLogin, btnCheckUpdate,
                btnImport, btnOverlay, btnRestoreBuiltin, btnScan, btnSetPassword, btnToggle,
                cardLibrary, containerBgColors, containerTextColors, libraryList, previewFwBox,
                previewFwText, radioAiFirst, radioFloatMatchMode, radioPreferLocal, radioStrict,
                seekAlpha, tvAppTitle, tvAuthState, tvLibraryEmpty, tvStatus);
  }

  /**
   * Never returns normally; the binding return type lets each caller write return
   * bindNullIdFailure(...) as a single exit from bind.
   */
  @NonNull
  private static LegacyMainContentBinding bindNullIdFailure(@NonNull View rootView, int id) {
    // getResourceName turns the integer id into its full resource name (package, type and entry),
    // so the message names the view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a layout lacking a required view fails at binding time
    // rather than later when the field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
