/*
 * Holds the two text views, epg_hora and epg_titulo, of the item_epg_programa layout under a
 * LinearLayout root. Instances come from the inflate overloads or from bind on an existing tree,
 * and bind throws if either view is missing.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class ItemEpgProgramaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView epgHora;

  @NonNull
  public final TextView epgTitulo;

  private ItemEpgProgramaBinding(@NonNull LinearLayout rootView, @NonNull TextView epgHora,
      @NonNull TextView epgTitulo) {
    this.rootView = rootView;
    this.epgHora = epgHora;
    this.epgTitulo = epgTitulo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpgProgramaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpgProgramaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; with attachToRoot false the inflater returns the
    // item's own root, and the view is added to parent below only on request.
    View root = inflater.inflate(R.layout.item_epg_programa, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpgProgramaBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks here with id holding the missing ID; if both are absent, epg_hora is
    // checked first and is the one reported.
    missingId: {
      id = R.id.epg_hora;
      TextView epgHora = ViewBindings.findChildViewById(rootView, id);
      if (epgHora == null) {
        break missingId;
      }

      id = R.id.epg_titulo;
      TextView epgTitulo = ViewBindings.findChildViewById(rootView, id);
      if (epgTitulo == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemEpgProgramaBinding((LinearLayout) rootView, epgHora, epgTitulo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
