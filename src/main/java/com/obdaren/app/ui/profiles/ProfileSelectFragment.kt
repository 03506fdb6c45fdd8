/*
 * Shows a remote-driven profile picker: when the view is created it loads profiles through the
 * repository's API, then draws one card per profile plus an add card while fewer than five exist.
 * A single focusIndex, moved by D-pad keys, chooses which card is highlighted, and every move
 * redraws the whole grid from perfis and focusIndex. Choosing a profile goes through a PIN dialog
 * when the profile has a PIN, then stores the profile in the repository and asks MainActivity to
 * open home. An empty successful listing triggers creation of a default profile, and if the
 * listing or the creation fails the app enters with the id "default".
 */
package com.obdaren.app.ui.profiles

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.gson.Gson
import com.obdaren.app.R
import com.obdaren.app.data.model.ApiProfile
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.common.PinDialog
import com.obdaren.app.util.FocusHelper
import com.obdaren.app.util.TvKeys
import com.obdaren.app.util.setDebouncedClickListener
import kotlinx.coroutines.launch

class ProfileSelectFragment : Fragment(), KeyHandler {

    /**
     * Casts the host activity on every read, so any access while the fragment is not attached to a
     * MainActivity throws.
     */
    internal val repo: AppRepository get() = (activity as MainActivity).repo
    /**
     * Card order follows this list, so a list index is also the card's focus index.
     */
    private var perfis: List<ApiProfile> = emptyList()
    /**
     * Ranges from 0 to perfis.size, and perfis.size itself means the add card.
     */
    private var focusIndex = 0
    /**
     * Separates an empty list returned by the server from a failed request, which also leaves
     * perfis empty.
     */
    private var carregado = false
    private lateinit var gridContainer: LinearLayout
    private lateinit var loadingText: TextView
    private lateinit var tituloText: TextView
    private lateinit var dicaText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profiles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gridContainer = view.findViewById(R.id.perfis_grid)
        loadingText = view.findViewById(R.id.loading_text)
        tituloText = view.findViewById(R.id.titulo_text)
        dicaText = view.findViewById(R.id.dica_text)
        tituloText.text = "Quem está assistindo?"
        dicaText.text = "OK = Selecionar | VERMELHO = Editar"
        carregarPerfis()
    }

    /**
     * Hides the grid and hint behind a loading message until the request ends, then either draws
     * the grid or leaves this screen for home.
     */
    private fun carregarPerfis() {
        loadingText.visibility = View.VISIBLE
        loadingText.text = "Carregando perfis..."
        gridContainer.visibility = View.GONE
        dicaText.visibility = View.GONE

        // Runs in lifecycleScope, so the coroutine is cancelled when the fragment is destroyed.
        this.lifecycleScope.launch {
            try {
                perfis = repo.texugoApi.listarPerfis()
                carregado = true
            } catch (e: Exception) {
                perfis = emptyList()
                carregado = false // falha ao listar não é "nenhum perfil"
            }

            // Se estivermos em outra tela, ignorar
            if (!isAdded) return@launch

            // Any non-empty result stays on this screen; an empty one always moves on to home.
            if (perfis.isNotEmpty()) {
                loadingText.visibility = View.GONE
                gridContainer.visibility = View.VISIBLE
                dicaText.visibility = View.VISIBLE
                renderGrid()
            } else {
                // Auto-criar perfil padrão quando não há nenhum
                if (carregado) try {
                    // Runs only after a successful empty listing and creates a non-kids profile
                    // named "Principal" with avatar std_1, making it current without a separate
                    // select call.
                    val resp = repo.texugoApi.criarPerfil("Principal", "std_1", false, null)
                    if (resp.success && resp.id != null) {
                        repo.perfilAtualId = resp.id.toString()
                        repo.perfilAtualÉKids = false
                        (activity as? MainActivity)?.irParaHome()
                        return@launch
                    }
                } catch (_: Exception) {}
                // Checked again because the creation call suspends, and the user may have left the
                // screen meanwhile.
                if (!isAdded) return@launch
                // Fallback: se a listagem ou a criação falhar, entrar sem perfil
                repo.perfilAtualId = "default"
                (activity as? MainActivity)?.irParaHome()
            }
        }
    }

    /**
     * Clears and rebuilds every card on each call, so the highlight follows focusIndex without
     * keeping per-card state.
     */
    private fun renderGrid() {
        gridContainer.removeAllViews()
        val ctx = context ?: return

        // === PERFIS EXISTENTES ===
        perfis.forEachIndexed { index, perfil ->
            val isFocused = focusIndex == index
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                setPadding(16, 16, 16, 16)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 24 }

                // Profile cards get their focus look from FocusHelper, while the add card uses
                // criarBordaFocus.
                FocusHelper.aplicarFocoPerfil(this, isFocused)

                // Avatar (local > URL absoluta > relativa com base URL > fallback)
                val img = ImageView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(100), dpToPx(100)).apply {
                        bottomMargin = dpToPx(12)
                    }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // Tentativa local primeiro (instantâneo, sem internet)
                    val avatarId = perfil.avatarId ?: "std_1"
                    // A bundled asset named from avatarId is tried first, and a missing file
                    // throws, which sends the image to the network load below.
                    val localOk = try {
                        val bmp = ctx.assets.open("avatars/avatar_$avatarId.png").use { BitmapFactory.decodeStream(it) }
                        setImageBitmap(bmp)
                        true
                    } catch (_: Exception) { false }
                    if (!localOk) {
                        val baseUrl = "https://portal.example"
                        // A URL starting with "http" is used as is, while a path such as "/a.png"
                        // gets baseUrl prepended. With no avatarUrl, the secondary server path is
                        // built from the same avatarId.
                        val url = perfil.avatarUrl?.let { rawUrl ->
                            if (rawUrl.startsWith("http")) rawUrl else "$baseUrl$rawUrl"
                        } ?: "https://mirror.example/avatars/avatar_$avatarId.png" // fallback direto para o servidor secundário
                        // Loads asynchronously into this ImageView with a circle crop, which the
                        // local bitmap path does not apply; context here is the ImageView's own.
                        Coil.imageLoader(context).enqueue(
                            ImageRequest.Builder(context)
                                .data(url).target(this)
                                .crossfade(true)
                                .transformations(CircleCropTransformation())
                                .build()
                        )
                    }
                }
                addView(img)

                val nome = TextView(ctx).apply {
                    text = perfil.name
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 16f
                    gravity = android.view.Gravity.CENTER
                }
                addView(nome)

                if (perfil.isKids) {
                    val kidsLabel = TextView(ctx).apply {
                        text = "KIDS"
                        setTextColor(0xFF4ADE80.toInt())
                        textSize = 12f
                        gravity = android.view.Gravity.CENTER
                        setPadding(0, dpToPx(4), 0, 0)
                    }
                    addView(kidsLabel)
                }

                if (perfil.hasPin) {
                    val lockLabel = TextView(ctx).apply {
                        text = "🔒"  // Cadeado (U+1F512)
                        textSize = 12f
                        gravity = android.view.Gravity.CENTER
                        setPadding(0, dpToPx(4), 0, 0)
                    }
                    addView(lockLabel)
                }

                // Sets focus to the clicked card before selecting, so a later OK or RED acts on
                // the same profile.
                setDebouncedClickListener {
                    focusIndex = index
                    selecionarPerfil(perfil)
                }
            }
            gridContainer.addView(card)
        }

        // === CARD "+ NOVO PERFIL" ===
        if (perfis.size < 5) {
            val addIndex = perfis.size
            val isFocused = focusIndex == addIndex
            val addCard = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                setPadding(16, 16, 16, 16)
                if (isFocused) background = criarBordaFocus(ctx)
            }

            val addImg = TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(100), dpToPx(100)).apply {
                    bottomMargin = dpToPx(12)
                }
                gravity = android.view.Gravity.CENTER
                text = "+"
                textSize = 40f
                setTextColor(0xFF888888.toInt())
                setBackgroundColor(0xFF333333.toInt())
            }
            addCard.addView(addImg)

            val addNome = TextView(ctx).apply {
                text = "Novo Perfil"
                setTextColor(0xFF888888.toInt())
                textSize = 16f
                gravity = android.view.Gravity.CENTER
            }
            addCard.addView(addNome)

            addCard.setDebouncedClickListener {
                focusIndex = addIndex
                irParaEditarPerfil(null)
            }
            gridContainer.addView(addCard)
        }
    }

    /**
     * Only profiles whose hasPin is true go through the PIN dialog. The others are selected at
     * once.
     */
    private fun selecionarPerfil(perfil: ApiProfile) {
        if (perfil.hasPin) {
            // The entered pin and the profile are passed to VerificarPinTask, which runs as the
            // body of a fragment-scoped coroutine.
            PinDialog.mostrar(requireContext(), "PIN do perfil") { pin ->
                this@ProfileSelectFragment.lifecycleScope.launch(
                    block = VerificarPinTask(this@ProfileSelectFragment, perfil, pin)
                )
            }
        } else {
            executarSelecao(perfil)
        }
    }

    /**
     * The id and kids flag are saved whether or not the server call succeeds, so selection still
     * works offline, and home is opened in both cases.
     */
    internal fun executarSelecao(perfil: ApiProfile) {
        this@ProfileSelectFragment.lifecycleScope.launch {
            try {
                val resposta = repo.texugoApi.selecionarPerfil(perfil.id)
                // Salvar perfil localmente
                repo.perfilAtualId = perfil.id.toString()
                repo.perfilAtualÉKids = perfil.isKids
                // The profile JSON is stored only when the server answers with a profile, so after
                // a failure it keeps its earlier value.
                if (resposta.profile != null) {
                    repo.perfilAtualJson = Gson().toJson(resposta.profile)
                }
            } catch (_: Exception) {
                // Salvar localmente mesmo offline
                repo.perfilAtualId = perfil.id.toString()
                repo.perfilAtualÉKids = perfil.isKids
            }
            (activity as? MainActivity)?.irParaHome()
        }
    }

    /**
     * A null profile opens the editor in create mode, and a non-null one opens it to edit that
     * profile, on the back stack so Back returns here.
     */
    private fun irParaEditarPerfil(perfil: ApiProfile?) {
        val fragment = ProfileEditFragment.criar(perfil)
        (activity as? MainActivity)?.trocarFragmentComBackStack(fragment)
    }

    override fun onTvKeyDown(keyCode: Int): Boolean {
        // The add card exists only below five profiles: 3 profiles give maxIndex 3 (the add card),
        // 5 give 4, and none gives 0.
        val maxIndex = if (perfis.size < 5) perfis.size else perfis.size - 1

        when {
            keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Clamped at both ends rather than wrapping, and each press redraws the grid.
                focusIndex = (focusIndex - 1).coerceAtLeast(0)
                renderGrid()
                return true
            }
            keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                focusIndex = (focusIndex + 1).coerceAtMost(maxIndex)
                renderGrid()
                return true
            }
            TvKeys.isOk(keyCode) -> {
                // An index past the last profile can only be the add card.
                if (focusIndex < perfis.size) {
                    selecionarPerfil(perfis[focusIndex])
                } else {
                    irParaEditarPerfil(null)
                }
                return true
            }
            TvKeys.isBack(keyCode) -> {
                // Leaves only when logged in with a current profile already set. Otherwise the key
                // is still consumed, and the picker stays.
                if (repo.estáLogado && repo.perfilAtualId != null) {
                    (activity as? MainActivity)?.irParaHome()
                }
                return true
            }
            keyCode == android.view.KeyEvent.KEYCODE_PROG_RED -> {
                // RED does nothing while the add card is focused.
                if (focusIndex < perfis.size) irParaEditarPerfil(perfis[focusIndex])
                return true
            }
        }
        // Unhandled keys return false so the caller can process them.
        return false
    }

    /**
     * Truncates toward zero: 12 dp at density 1.5 gives 18 px, 100 dp at 2.0 gives 200 px. Falls
     * back to density 1 when detached.
     */
    private fun dpToPx(dp: Int): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        return (dp * density).toInt()
    }

    /**
     * Builds the add card's highlight with a translucent fill, a 3-pixel stroke (pixels, not dp)
     * and 8-pixel rounded corners.
     */
    private fun criarBordaFocus(ctx: Context): GradientDrawable {
        val d = GradientDrawable()
        d.setColor(0x1A00D4FF)
        d.setStroke(3, 0xFFFF3344.toInt())
        d.cornerRadius = 8f
        return d
    }
}
