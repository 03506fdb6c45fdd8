/*
 * Holds typed references to every required view in the activity_player layout, whose root is a
 * FrameLayout containing a media3 PlayerView and 28 other child views. inflate builds the tree and
 * passes its root to bind. bind looks up each of the 29 child views by id in a fixed order and
 * only then calls the private constructor, so an instance exists only when every view was found.
 * The first id that cannot be found stops the lookup and is named in a NullPointerException.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot; it is the same view that was passed
   * to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button liveBtnFav;

  @NonNull
  public final Button liveBtnVoltar;

  @NonNull
  public final TextView liveCanalNome;

  @NonNull
  public final TextView liveCanalNome2;

  @NonNull
  public final TextView liveCanalNum;

  @NonNull
  public final TextView liveEpgAtual;

  /**
   * Declared as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View liveEpgProgress;

  @NonNull
  public final TextView liveEpgProximo;

  @NonNull
  public final LinearLayout liveTop;

  @NonNull
  public final LinearLayout modalNextEp;

  @NonNull
  public final TextView nextEpBtnCancel;

  @NonNull
  public final TextView nextEpBtnPlay;

  @NonNull
  public final TextView nextEpCountdown;

  @NonNull
  public final TextView nextEpTitulo;

  @NonNull
  public final LinearLayout overlayLive;

  @NonNull
  public final TextView overlayLoading;

  @NonNull
  public final LinearLayout overlayVodBottom;

  @NonNull
  public final LinearLayout overlayVodTop;

  /**
   * The media3 PlayerView is found by id like the other views, so a tree without player_view
   * cannot be bound at all.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView vodBtnFwd;

  @NonNull
  public final TextView vodBtnNextEp;

  @NonNull
  public final TextView vodBtnPlay;

  @NonNull
  public final TextView vodBtnPrevEp;

  @NonNull
  public final TextView vodBtnRew;

  @NonNull
  public final Button vodBtnVoltar;

  /**
   * Also held as a plain View, like liveEpgProgress, rather than as any widget subtype.
   */
  @NonNull
  public final View vodProgressFill;

  /**
   * Typed as FrameLayout; that type is checked when bind assigns the lookup result.
   */
  @NonNull
  public final FrameLayout vodSeekbarContainer;

  @NonNull
  public final TextView vodTempo;

  @NonNull
  public final TextView vodTitulo;

  /**
   * Private: bind is the only caller, and it passes only views it has already checked for null, so
   * every field of an instance is non-null. The argument order must match the call in bind.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull Button liveBtnFav,
      @NonNull Button liveBtnVoltar, @NonNull TextView liveCanalNome,
      @NonNull TextView liveCanalNome2, @NonNull TextView liveCanalNum,
      @NonNull TextView liveEpgAtual, @NonNull View liveEpgProgress,
      @NonNull TextView liveEpgProximo, @NonNull LinearLayout liveTop,
      @NonNull LinearLayout modalNextEp, @NonNull TextView nextEpBtnCancel,
      @NonNull TextView nextEpBtnPlay, @NonNull TextView nextEpCountdown,
      @NonNull TextView nextEpTitulo, @NonNull LinearLayout overlayLive,
      @NonNull TextView overlayLoading, @NonNull LinearLayout overlayVodBottom,
      @NonNull LinearLayout overlayVodTop, @NonNull PlayerView playerView,
      @NonNull TextView vodBtnFwd, @NonNull TextView vodBtnNextEp, @NonNull TextView vodBtnPlay,
      @NonNull TextView vodBtnPrevEp, @NonNull TextView vodBtnRew, @NonNull Button vodBtnVoltar,
      @NonNull View vodProgressFill, @NonNull FrameLayout vodSeekbarContainer,
      @NonNull TextView vodTempo, @NonNull TextView vodTitulo) {
    this.rootView = rootView;
    this.liveBtnFav = liveBtnFav;
    this.liveBtnVoltar = liveBtnVoltar;
    this.liveCanalNome = liveCanalNome;
    this.liveCanalNome2 = liveCanalNome2;
    this.liveCanalNum = liveCanalNum;
    this.liveEpgAtual = liveEpgAtual;
    this.liveEpgProgress = liveEpgProgress;
    this.liveEpgProximo = liveEpgProximo;
    this.liveTop = liveTop;
    this.modalNextEp = modalNextEp;
    this.nextEpBtnCancel = nextEpBtnCancel;
    this.nextEpBtnPlay = nextEpBtnPlay;
    this.nextEpCountdown = nextEpCountdown;
    this.nextEpTitulo = nextEpTitulo;
    this.overlayLive = overlayLive;
    this.overlayLoading = overlayLoading;
    this.overlayVodBottom = overlayVodBottom;
    this.overlayVodTop = overlayVodTop;
    this.playerView = playerView;
    this.vodBtnFwd = vodBtnFwd;
    this.vodBtnNextEp = vodBtnNextEp;
    this.vodBtnPlay = vodBtnPlay;
    this.vodBtnPrevEp = vodBtnPrevEp;
    this.vodBtnRew = vodBtnRew;
    this.vodBtnVoltar = vodBtnVoltar;
    this.vodProgressFill = vodProgressFill;
    this.vodSeekbarContainer = vodSeekbarContainer;
    this.vodTempo = vodTempo;
    this.vodTitulo = vodTitulo;
  }

  /**
   * Returns the layout's root FrameLayout, narrowing the ViewBinding return type so callers need
   * no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Even with a parent, the inflater is told not to attach, so parent only supplies layout params;
   * attaching, when requested, happens afterwards through addView, before the views are bound.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an already inflated activity_player tree; it searches under rootView for each id and
   * does not inflate anything.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Any break leaves this block with id still set to the view that was not found. It skips the
    // constructor call at the end of the block and falls through to the error.
    missingId: {
      // Lookups run in a fixed order and stop at the first miss, so only one missing id is
      // reported even when several are absent.
      id = R.id.live_btn_fav;
      Button liveBtnFav = ViewBindings.findChildViewById(rootView, id);
      if (liveBtnFav == null) {
        break missingId;
      }

      id = R.id.live_btn_voltar;
      Button liveBtnVoltar = ViewBindings.findChildViewById(rootView, id);
      if (liveBtnVoltar == null) {
        break missingId;
      }

      // For example, if live_btn_fav and live_btn_voltar are found but live_canal_nome is not, id
      // is R.id.live_canal_nome at the break and that name ends up in the exception message.
      id = R.id.live_canal_nome;
      TextView liveCanalNome = ViewBindings.findChildViewById(rootView, id);
      if (liveCanalNome == null) {
        break missingId;
      }

      id = R.id.live_canal_nome2;
      TextView liveCanalNome2 = ViewBindings.findChildViewById(rootView, id);
      if (liveCanalNome2 == null) {
        break missingId;
      }

      id = R.id.live_canal_num;
      TextView liveCanalNum = ViewBindings.findChildViewById(rootView, id);
      if (liveCanalNum == null) {
        break missingId;
      }

      id = R.id.live_epg_atual;
      TextView liveEpgAtual = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgAtual == null) {
        break missingId;
      }

      id = R.id.live_epg_progress;
      View liveEpgProgress = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgProgress == null) {
        break missingId;
      }

      id = R.id.live_epg_proximo;
      TextView liveEpgProximo = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgProximo == null) {
        break missingId;
      }

      id = R.id.live_top;
      LinearLayout liveTop = ViewBindings.findChildViewById(rootView, id);
      if (liveTop == null) {
        break missingId;
      }

      id = R.id.modal_next_ep;
      LinearLayout modalNextEp = ViewBindings.findChildViewById(rootView, id);
      if (modalNextEp == null) {
        break missingId;
      }

      id = R.id.next_ep_btn_cancel;
      TextView nextEpBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (nextEpBtnCancel == null) {
        break missingId;
      }

      id = R.id.next_ep_btn_play;
      TextView nextEpBtnPlay = ViewBindings.findChildViewById(rootView, id);
      if (nextEpBtnPlay == null) {
        break missingId;
      }

      id = R.id.next_ep_countdown;
      TextView nextEpCountdown = ViewBindings.findChildViewById(rootView, id);
      if (nextEpCountdown == null) {
        break missingId;
      }

      id = R.id.next_ep_titulo;
      TextView nextEpTitulo = ViewBindings.findChildViewById(rootView, id);
      if (nextEpTitulo == null) {
        break missingId;
      }

      id = R.id.overlay_live;
      LinearLayout overlayLive = ViewBindings.findChildViewById(rootView, id);
      if (overlayLive == null) {
        break missingId;
      }

      id = R.id.overlay_loading;
      TextView overlayLoading = ViewBindings.findChildViewById(rootView, id);
      if (overlayLoading == null) {
        break missingId;
      }

      id = R.id.overlay_vod_bottom;
      LinearLayout overlayVodBottom = ViewBindings.findChildViewById(rootView, id);
      if (overlayVodBottom == null) {
        break missingId;
      }

      id = R.id.overlay_vod_top;
      LinearLayout overlayVodTop = ViewBindings.findChildViewById(rootView, id);
      if (overlayVodTop == null) {
        break missingId;
      }

      // The result is assigned to the declared type, so a view with this id that is not a
      // PlayerView fails with ClassCastException rather than with the missing-view error.
      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.vod_btn_fwd;
      TextView vodBtnFwd = ViewBindings.findChildViewById(rootView, id);
      if (vodBtnFwd == null) {
        break missingId;
      }

      id = R.id.vod_btn_next_ep;
      TextView vodBtnNextEp = ViewBindings.findChildViewById(rootView, id);
      if (vodBtnNextEp == null) {
        break missingId;
      }

      id = R.id.vod_btn_play;
      TextView vodBtnPlay = ViewBindings.findChildViewById(rootView, id);
      if (vodBtnPlay == null) {
        break missingId;
      }

      id = R.id.vod_btn_prev_ep;
      TextView vodBtnPrevEp = ViewBindings.findChildViewById(rootView, id);
      if (vodBtnPrevEp == null) {
        break missingId;
      }

      id = R.id.vod_btn_rew;
      TextView vodBtnRew = ViewBindings.findChildViewById(rootView, id);
      if (vodBtnRew == null) {
        break missingId;
      }

      id = R.id.vod_btn_voltar;
      Button vodBtnVoltar = ViewBindings.findChildViewById(rootView, id);
      if (vodBtnVoltar == null) {
        break missingId;
      }

      id = R.id.vod_progress_fill;
      View vodProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (vodProgressFill == null) {
        break missingId;
      }

      id = R.id.vod_seekbar_container;
      FrameLayout vodSeekbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (vodSeekbarContainer == null) {
        break missingId;
      }

      id = R.id.vod_tempo;
      TextView vodTempo = ViewBindings.findChildViewById(rootView, id);
      if (vodTempo == null) {
        break missingId;
      }

      id = R.id.vod_titulo;
      TextView vodTitulo = ViewBindings.findChildViewById(rootView, id);
      if (vodTitulo == null) {
        break missingId;
      }

      // Reached only when all 29 lookups succeeded; the root is cast to FrameLayout here, so a
      // tree whose root has another type throws ClassCastException.
      return new ActivityPlayerBinding((FrameLayout) rootView, liveBtnFav, liveBtnVoltar,
          liveCanalNome, liveCanalNome2, liveCanalNum, liveEpgAtual, liveEpgProgress, liveEpgProximo,
          liveTop, modalNextEp, nextEpBtnCancel, nextEpBtnPlay, nextEpCountdown, nextEpTitulo,
          overlayLive, overlayLoading, overlayVodBottom, overlayVodTop, playerView, vodBtnFwd,
          vodBtnNextEp, vodBtnPlay, vodBtnPrevEp, vodBtnRew, vodBtnVoltar, vodProgressFill,
          vodSeekbarContainer, vodTempo, vodTitulo);
    }
    // getResourceName turns the int id into its full resource name, so the message names the view
    // instead of giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown from bind and therefore also from both inflate overloads, with the resource name
    // appended to the fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
