/*
 * Builds the TV home screen: a navigation bar whose entries depend on what the repository reports,
 * a logo, a clock, and vertical content rows of horizontal card lists plus a rotating hero banner.
 * Rows are filled by one coroutine at a time, tracked in cargaFilas, and each new load cancels the
 * previous one. The clock and hero loops share one main-thread Handler. onPause clears every
 * pending callback, and onResume reposts the clock and the stored hero Runnable. On first display
 * the rows load once, and they load again after a sync if the repository has no channels or asks
 * for one.
 */
package com.obdaren.app.ui.home

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.obdaren.app.R
import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.data.model.CategoriaEntity
import com.obdaren.app.data.model.FilmeEntity
import com.obdaren.app.data.model.SerieEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.detail.MovieDetailFragment
import com.obdaren.app.ui.detail.SeriesDetailFragment
import com.obdaren.app.ui.epg.EpgFragment
import com.obdaren.app.ui.livetv.LiveTvFragment
import com.obdaren.app.ui.movies.MoviesFragment
import com.obdaren.app.ui.player.PlayerActivity
import com.obdaren.app.ui.radio.RadioFragment
import com.obdaren.app.ui.series.SeriesListFragment
import com.obdaren.app.ui.settings.SettingsFragment
import com.obdaren.app.util.TvKeys
import java.util.Calendar
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Acts as a KeyHandler, so the host activity can hand it remote-control keys through onTvKeyDown.
 */
class HomeFragment : Fragment(), KeyHandler {

    /**
     * Runs on the main looper, so posted runnables may touch views directly; one handler serves
     * both the clock and the hero loops.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read on every access through a non-null cast, so using it while the fragment is detached or
     * hosted by another activity throws.
     */
    private val repo: AppRepository
        get() = (activity as MainActivity).repo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // --- Montar navbar dinâmica ---
        val navItems = view.findViewById<LinearLayout>(R.id.nav_items)
        montarNavbar(navItems)

        // --- Logo (branding no topo) ---
        val logoImageView = view.findViewById<ImageView>(R.id.nav_logo)
        // Shows the logo URL the repository already holds straight away; the coroutine below may
        // load it again after a branding refresh.
        if (repo.logoApp.isNotEmpty()) {
            logoImageView.visibility = View.VISIBLE
            Coil.imageLoader(logoImageView.context)
                .enqueue(ImageRequest.Builder(logoImageView.context).data(repo.logoApp).target(logoImageView).build())
        }
        // Recarregar branding e atualizar logo em background
        lifecycleScope.launch {
            try {
                val ok = repo.atualizarBranding()
                // isAdded guards against the coroutine finishing after the fragment is detached; a
                // false result or an empty logo leaves the current image alone.
                if (ok && isAdded && repo.logoApp.isNotEmpty()) {
                    logoImageView.visibility = View.VISIBLE
                    Coil.imageLoader(logoImageView.context).enqueue(ImageRequest.Builder(logoImageView.context).data(repo.logoApp).target(logoImageView).build())
                }
            } catch (_: Exception) {}
        }

        // --- Botão configurações ---
        view.findViewById<View>(R.id.nav_settings_btn).setOnClickListener {
            (activity as? MainActivity)?.trocarFragmentComBackStack(SettingsFragment())
        }

        // --- Avatar / perfis ---
        view.findViewById<View>(R.id.nav_avatar_container).setOnClickListener {
            (activity as? MainActivity)?.irParaPerfis()
        }
        // Carregar avatar
        val navAvatar = view.findViewById<ImageView?>(R.id.nav_avatar)
        navAvatar?.let {
            try {
                // Loads a bundled asset on the main thread; any failure is swallowed and the
                // ImageView keeps whatever the layout set.
                val bmp = it.context.assets.open("avatars/avatar_std_1.png").use { s -> BitmapFactory.decodeStream(s) }
                it.setImageBitmap(bmp)
            } catch (_: Exception) {}
        }

        // --- Relógio ---
        iniciarRelogio(view)

        // --- Conteúdo da Home (rows) ---
        carregarConteudo(view)
        // Tells onResume the rows were already requested, so the resume right after creation does
        // not start a second load.
        conteudoCarregado = true

        // --- Sincronizar se necessário ---
        lifecycleScope.launch {
            // A channel count of 0 counts as an empty database, which forces a sync even when
            // precisaSincronizar() is false.
            val qtdCanais = repo.canais.contar()
            if (qtdCanais == 0 || repo.precisaSincronizar()) {
                try { repo.sincronizarListas() } catch (_: Exception) {}
                // Runs even when the sync threw, so the rows are rebuilt from whatever data is
                // stored; through cargaFilas this cancels the first load.
                if (isAdded) carregarConteudo(view)
            }
        }
    }

    private fun montarNavbar(container: LinearLayout) {
        container.removeAllViews()
        // Runs after removeAllViews, so a missing context leaves the bar empty rather than stale.
        val ctx = context ?: return

        // The order is TV, Filmes, Séries, Rádio, EPG; Rádio is tied to temCanais and EPG is
        // always added, so a repository with neither flag still shows one entry.
        val items = mutableListOf<NavItem>()
        if (repo.temCanais) items.add(NavItem("TV") { (activity as? MainActivity)?.trocarFragmentComBackStack(LiveTvFragment()) })
        if (repo.temVod) {
            items.add(NavItem("Filmes") { (activity as? MainActivity)?.trocarFragmentComBackStack(MoviesFragment()) })
            items.add(NavItem("Séries") { (activity as? MainActivity)?.trocarFragmentComBackStack(SeriesListFragment()) })
        }
        if (repo.temCanais) items.add(NavItem("Rádio") { (activity as? MainActivity)?.trocarFragmentComBackStack(RadioFragment()) })
        items.add(NavItem("EPG") { (activity as? MainActivity)?.trocarFragmentComBackStack(EpgFragment()) })

        for (item in items) {
            val tv = TextView(ctx).apply {
                text = item.label
                textSize = 18f
                setTextColor(0xFFAAAAAA.toInt())
                setBackgroundResource(R.drawable.nav_item_bg)
                // Converts dp to pixels; at density 2.0 the 16 dp side padding becomes 32 px.
                val dp = ctx.resources.displayMetrics.density
                setPadding((16 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * dp).toInt() }
                // Both focus flags are needed for D-pad navigation; the focus listener swaps grey
                // for white as the only highlight besides the background drawable.
                isFocusable = true
                isFocusableInTouchMode = true
                setOnClickListener { item.action() }
                setOnFocusChangeListener { _, hasFocus ->
                    setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt())
                }
            }
            container.addView(tv)
        }
    }

    private fun iniciarRelogio(view: View) {
        val clockText = view.findViewById<TextView>(R.id.clock_text)
        val dateText = view.findViewById<TextView>(R.id.date_text)
        atualizarRelogio(clockText, dateText)
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!isAdded) return
                atualizarRelogio(clockText, dateText)
                // Reschedules itself every 30 s; the isAdded check ends the loop once the fragment
                // is detached.
                handler.postDelayed(this, 30000)
            }
        }, 30000)
    }

    private fun atualizarRelogio(clockText: TextView, dateText: TextView) {
        val cal = Calendar.getInstance()
        // Pads to two digits on a 24-hour clock, for example hour 9, minute 5 gives "09:05".
        clockText.text = "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        val dias = arrayOf("Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb")
        val meses = arrayOf("Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")
        // DAY_OF_WEEK runs 1..7 from Sunday, hence the -1, while MONTH is already 0-based;
        // Wednesday the 15th of March gives DAY_OF_WEEK 4 and MONTH 2, which renders "Qua, 15
        // Mar".
        dateText.text = "${dias[cal.get(Calendar.DAY_OF_WEEK) - 1]}, ${cal.get(Calendar.DAY_OF_MONTH)} ${meses[cal.get(Calendar.MONTH)]}"
    }

    private fun carregarConteudo(view: View) {
        val rows = view.findViewById<LinearLayout>(R.id.content_rows)
        // Clears the rows synchronously, before the previous job is cancelled, so old rows never
        // stay next to new ones.
        rows.removeAllViews()
        val ctx = context ?: return

        cargaFilas?.cancel() // uma carga por vez: a anterior não soma filas às desta
        // Rows are appended in a fixed order, and each section has its own try, so one failing
        // query skips only its own row.
        cargaFilas = lifecycleScope.launch {
            // --- Filmes Recentes ---
            try {
                // Up to 20 recent films are passed through the profile filter, so the row can hold
                // fewer than 20 or be skipped when empty.
                val recentes = filtrarFilmes(repo.filmes.adicionadosRecentemente(20), repo.categorias.porTipo("vod"))
                if (recentes.isNotEmpty() && isAdded) {
                    adicionarFila(rows, "Filmes Recentes", recentes, "filme")
                }
            } catch (_: Exception) {}

            // --- Séries Recentes ---
            try {
                val recentes = filtrarSeries(repo.series.adicionadasRecentemente(20), repo.categorias.porTipo("series"))
                if (recentes.isNotEmpty() && isAdded) {
                    adicionarFila(rows, "Séries Recentes", recentes, "serie")
                }
            } catch (_: Exception) {}

            // --- Filmes aleatórios ---
            try {
                // Fetches 50 random films so that ten can usually survive profile filtering; the
                // hero picks from the same filtered list, not only from the ten shown.
                val aleatorios = repo.filmes.aleatorios(50)
                val cats = repo.categorias.porTipo("vod")
                val filtrados = filtrarFilmes(aleatorios, cats)
                if (filtrados.isNotEmpty() && isAdded) {
                    adicionarFila(rows, "Filmes", filtrados.take(10), "filme")
                    // Hero com os primeiros filmes que têm ícone
                    val comCapa = filtrados.filter { !it.streamIcon.isNullOrEmpty() }.take(3)
                    if (comCapa.isNotEmpty()) setupHero(view, comCapa)
                }
            } catch (_: Exception) {}

            // --- Séries aleatórias ---
            try {
                val aleatorias = repo.series.aleatorias(50)
                val cats = repo.categorias.porTipo("series")
                val filtradas = filtrarSeries(aleatorias, cats)
                if (filtradas.isNotEmpty() && isAdded) {
                    adicionarFila(rows, "Séries", filtradas.take(10), "serie")
                }
            } catch (_: Exception) {}

            // --- Canais ao vivo ---
            try {
                // Channels skip the profile filter, and only the first ten returned are shown.
                val canais = repo.canais.todos()
                if (canais.isNotEmpty() && isAdded) {
                    adicionarFila(rows, "Canais ao Vivo", canais.take(10), "canal")
                }
            } catch (_: Exception) {}

            // A placeholder appears only when every section added nothing; isActive keeps a
            // cancelled load from adding it.
            if (rows.childCount == 0 && isAdded && isActive) {
                val tv = TextView(ctx)
                tv.text = "Carregando conteúdo..."
                tv.textSize = 16f
                tv.setTextColor(0xFF888888.toInt())
                tv.setPadding(48, 48, 48, 48)
                rows.addView(tv)
            }
        }
    }

    /** Cria uma fila horizontal de cards dentro do LinearLayout vertical de rows */
    private fun adicionarFila(container: LinearLayout, titulo: String, items: List<Any>, tipo: String) {
        // Each call adds two children, a title and a list, so childCount in carregarConteudo
        // counts both.
        val ctx = context ?: return
        val dp = ctx.resources.displayMetrics.density

        // Título da fila
        val titleTv = TextView(ctx).apply {
            text = titulo
            textSize = 18f
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
            setPadding((24 * dp).toInt(), (16 * dp).toInt(), 0, (8 * dp).toInt())
        }
        container.addView(titleTv)

        // RecyclerView horizontal com ícones/capas
        val rv = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
            clipToPadding = false
            setPadding((20 * dp).toInt(), 0, (20 * dp).toInt(), (8 * dp).toInt())
            // The adapter receives the row type, and clicks are forwarded to onItemClick, which
            // dispatches on the item's runtime class.
            adapter = HomeCardAdapter(items, tipo) { item, t -> onItemClick(item, t) }
            // The RecyclerView itself takes no focus, so D-pad focus lands on the cards first.
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        container.addView(rv)
    }

    private fun setupHero(view: View, filmes: List<FilmeEntity>) {
        val heroSection = view.findViewById<FrameLayout>(R.id.hero_section)
        val heroImage = view.findViewById<ImageView>(R.id.hero_image)
        val heroTitle = view.findViewById<TextView>(R.id.hero_title)
        val heroDesc = view.findViewById<TextView>(R.id.hero_desc)
        val heroBadge = view.findViewById<TextView>(R.id.hero_badge)

        heroSection.visibility = View.VISIBLE
        // Captured by atualizarHero and the Runnable; the modulo wraps it, so with 3 films the
        // index 3 shows the first film again.
        var idx = 0
        fun atualizarHero() {
            val f = filmes[idx % filmes.size]
            heroTitle.text = f.name
            // Keeps at most the first 100 characters of the plot, and a null plot shows empty
            // text.
            heroDesc.text = f.plot?.take(100) ?: ""
            heroBadge.text = if (f.rating != null) "★ ${f.rating}" else "FILME"
            // Carregar imagem de capa do filme como hero
            val loader = Coil.imageLoader(heroImage.context)
            val imgRequest = ImageRequest.Builder(heroImage.context)
                .data(f.streamIcon)
                .target(heroImage)
                .apply { crossfade(300) }
                .build()
            loader.enqueue(imgRequest)
        }
        atualizarHero()

        rotacaoHero?.let { handler.removeCallbacks(it) } // um só loop de rotação por vez
        // Kept in a field so that onResume can repost it after onPause clears the handler; each
        // run advances one film every 8 s until the fragment is detached.
        rotacaoHero = object : Runnable {
            override fun run() {
                if (!isAdded) return
                idx++
                atualizarHero()
                handler.postDelayed(this, 8000)
            }
        }.also { handler.postDelayed(it, 8000) }
    }

    private fun onItemClick(item: Any, tipo: String) {
        // tipo is not read; a channel opens PlayerActivity with its live URL, films and series
        // open their detail fragments, and any other type is ignored.
        val activity = activity as? MainActivity ?: return
        when (item) {
            is CanalEntity -> {
                val url = repo.xtreamCanais.urlCanalAoVivo(item.streamId)
                startActivity(
                    PlayerActivity.criarIntent(
                        activity,
                        url,
                        item.name,
                        "live",
                        item.streamId
                    )
                )
            }
            is FilmeEntity -> {
                activity.trocarFragmentComBackStack(
                    MovieDetailFragment.criar(item.streamId)
                )
            }
            is SerieEntity -> {
                activity.trocarFragmentComBackStack(
                    SeriesDetailFragment.criar(item.seriesId)
                )
            }
        }
    }

    private fun filtrarFilmes(filmes: List<FilmeEntity>, cats: List<CategoriaEntity>): List<FilmeEntity> {
        // Category ids are matched by name through the repository; a kids profile keeps only films
        // whose category is a kids one, and other profiles drop adult ones, so a film in an
        // unlisted category is shown to other profiles but hidden from kids.
        val kidsIds = cats.filter { repo.éCategoriaKids(it.categoryName) }.map { it.categoryId }.toSet()
        val adultIds = cats.filter { repo.éCategoriaAdulta(it.categoryName) }.map { it.categoryId }.toSet()
        return if (repo.perfilAtualÉKids) filmes.filter { kidsIds.contains(it.categoryId) }
        else filmes.filter { !adultIds.contains(it.categoryId) }
    }

    /**
     * Applies the same rules as filtrarFilmes to series.
     */
    private fun filtrarSeries(series: List<SerieEntity>, cats: List<CategoriaEntity>): List<SerieEntity> {
        val kidsIds = cats.filter { repo.éCategoriaKids(it.categoryName) }.map { it.categoryId }.toSet()
        val adultIds = cats.filter { repo.éCategoriaAdulta(it.categoryName) }.map { it.categoryId }.toSet()
        return if (repo.perfilAtualÉKids) series.filter { kidsIds.contains(it.categoryId) }
        else series.filter { !adultIds.contains(it.categoryId) }
    }

    /**
     * Returns true for back keys, marking them as handled here; every other key returns false.
     */
    override fun onTvKeyDown(keyCode: Int): Boolean {
        if (TvKeys.isBack(keyCode)) { return true }
        return false
    }

    override fun onPause() {
        super.onPause()
        // Removing with a null token clears both the clock and the hero loop; onResume reposts
        // them.
        handler.removeCallbacksAndMessages(null)
        // requireContext throws when detached, so the cache clear is wrapped in try and failures
        // are ignored.
        try { Coil.imageLoader(requireContext()).memoryCache?.clear() } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        val view = view ?: return
        iniciarRelogio(view)
        if (!conteudoCarregado) {
            carregarConteudo(view)
            conteudoCarregado = true
        }
        // Removing before posting keeps only one pending hero callback even if it was still
        // queued.
        rotacaoHero?.let { handler.removeCallbacks(it); handler.postDelayed(it, 8000) }
    }

    /**
     * Never reset to false, so later resumes do not reload the rows.
     */
    private var conteudoCarregado = false
    private var cargaFilas: kotlinx.coroutines.Job? = null
    private var rotacaoHero: Runnable? = null

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacksAndMessages(null)
        // Drops the Runnable that still holds the old view's widgets, so onResume has no hero loop
        // to repost.
        rotacaoHero = null
    }
}
