/*
 * Holds typed references to the views of the fragment_activation layout: a LinearLayout root with
 * two buttons, an image and four text views. inflate builds the tree and passes the root to bind.
 * bind finds each of the seven child views by id in order and calls the private constructor only
 * when all were found; the first missing id ends the search with a NullPointerException naming it.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentActivationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCodigo;

  @NonNull
  public final Button btnVerificar;

  @NonNull
  public final TextView instrucaoText;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final TextView nomeApp;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView uidDisplay;

  /**
   * Only bind calls this, after checking every view, so all fields of an instance are non-null.
   */
  private FragmentActivationBinding(@NonNull LinearLayout rootView, @NonNull Button btnCodigo,
      @NonNull Button btnVerificar, @NonNull TextView instrucaoText, @NonNull ImageView logoImage,
      @NonNull TextView nomeApp, @NonNull TextView statusText, @NonNull TextView uidDisplay) {
    this.rootView = rootView;
    this.btnCodigo = btnCodigo;
    this.btnVerificar = btnVerificar;
    this.instrucaoText = instrucaoText;
    this.logoImage = logoImage;
    this.nomeApp = nomeApp;
    this.statusText = statusText;
    this.uidDisplay = uidDisplay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it only borrows parent's layout params; the addView
    // below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree that contains these ids, whether or not it came from inflate.
   */
  @NonNull
  public static FragmentActivationBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      // For example, if btn_codigo and btn_verificar are found but instrucao_text is missing, id
      // is R.id.instrucao_text at the break and the later lookups are skipped.
      id = R.id.btn_codigo;
      Button btnCodigo = ViewBindings.findChildViewById(rootView, id);
      if (btnCodigo == null) {
        break missingId;
      }

      id = R.id.btn_verificar;
      Button btnVerificar = ViewBindings.findChildViewById(rootView, id);
      if (btnVerificar == null) {
        break missingId;
      }

      id = R.id.instrucao_text;
      TextView instrucaoText = ViewBindings.findChildViewById(rootView, id);
      if (instrucaoText == null) {
        break missingId;
      }

      id = R.id.logo_image;
      // A view with this id that is not an ImageView fails with ClassCastException on assignment,
      // not with the missing-view error.
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.nome_app;
      TextView nomeApp = ViewBindings.findChildViewById(rootView, id);
      if (nomeApp == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.uid_display;
      TextView uidDisplay = ViewBindings.findChildViewById(rootView, id);
      if (uidDisplay == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after every child lookup has succeeded.
      return new FragmentActivationBinding((LinearLayout) rootView, btnCodigo, btnVerificar,
          instrucaoText, logoImage, nomeApp, statusText, uidDisplay);
    }
    // id still holds the value from the lookup that broke out; getResourceName gives its full name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
