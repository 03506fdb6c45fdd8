/*
 * Wraps the view tree of R.layout.fragment_profile_edit in an object holding the root LinearLayout
 * and ten child views: four buttons, two EditTexts, a CheckBox, an image inside a FrameLayout and
 * a title. Each inflate call funnels into bind, which resolves the ids one by one and passes them
 * to the private constructor, or throws at the first one missing. Instances are fully populated
 * and their final fields never change.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentProfileEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout avatarContainer;

  @NonNull
  public final Button btnAvatarNext;

  @NonNull
  public final Button btnAvatarPrev;

  @NonNull
  public final ImageView editAvatar;

  @NonNull
  public final Button editBtnExcluir;

  @NonNull
  public final Button editBtnSalvar;

  @NonNull
  public final CheckBox editKids;

  @NonNull
  public final EditText editNome;

  @NonNull
  public final EditText editPin;

  @NonNull
  public final TextView editTitulo;

  /**
   * Reachable only from bind, so no argument can be null.
   */
  private FragmentProfileEditBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout avatarContainer, @NonNull Button btnAvatarNext,
      @NonNull Button btnAvatarPrev, @NonNull ImageView editAvatar,
      @NonNull Button editBtnExcluir, @NonNull Button editBtnSalvar, @NonNull CheckBox editKids,
      @NonNull EditText editNome, @NonNull EditText editPin, @NonNull TextView editTitulo) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.btnAvatarNext = btnAvatarNext;
    this.btnAvatarPrev = btnAvatarPrev;
    this.editAvatar = editAvatar;
    this.editBtnExcluir = editBtnExcluir;
    this.editBtnSalvar = editBtnSalvar;
    this.editKids = editKids;
    this.editNome = editNome;
    this.editPin = editPin;
    this.editTitulo = editTitulo;
  }

  /**
   * Returns the LinearLayout that bind received and cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the inflater returns the layout root itself; a parent, if
    // given, is used only for layout params until the addView below.
    View root = inflater.inflate(R.layout.fragment_profile_edit, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The first failed lookup ends the search with id pointing at it. For example, if edit_kids and
   * edit_pin are both missing, edit_kids is checked first, so it is the one named.
   */
  @NonNull
  public static FragmentProfileEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.avatar_container;
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.btn_avatar_next;
      Button btnAvatarNext = ViewBindings.findChildViewById(rootView, id);
      if (btnAvatarNext == null) {
        break missingId;
      }

      id = R.id.btn_avatar_prev;
      Button btnAvatarPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnAvatarPrev == null) {
        break missingId;
      }

      id = R.id.edit_avatar;
      ImageView editAvatar = ViewBindings.findChildViewById(rootView, id);
      if (editAvatar == null) {
        break missingId;
      }

      id = R.id.edit_btn_excluir;
      Button editBtnExcluir = ViewBindings.findChildViewById(rootView, id);
      if (editBtnExcluir == null) {
        break missingId;
      }

      id = R.id.edit_btn_salvar;
      Button editBtnSalvar = ViewBindings.findChildViewById(rootView, id);
      if (editBtnSalvar == null) {
        break missingId;
      }

      id = R.id.edit_kids;
      CheckBox editKids = ViewBindings.findChildViewById(rootView, id);
      if (editKids == null) {
        break missingId;
      }

      id = R.id.edit_nome;
      EditText editNome = ViewBindings.findChildViewById(rootView, id);
      if (editNome == null) {
        break missingId;
      }

      id = R.id.edit_pin;
      EditText editPin = ViewBindings.findChildViewById(rootView, id);
      if (editPin == null) {
        break missingId;
      }

      id = R.id.edit_titulo;
      TextView editTitulo = ViewBindings.findChildViewById(rootView, id);
      if (editTitulo == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new FragmentProfileEditBinding((LinearLayout) rootView, avatarContainer,
          btnAvatarNext, btnAvatarPrev, editAvatar, editBtnExcluir, editBtnSalvar, editKids,
          editNome, editPin, editTitulo);
    }
    // Only runs after a break; the full resource name of id goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
