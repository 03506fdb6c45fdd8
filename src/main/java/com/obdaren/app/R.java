package com.obdaren.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int accent_green = 2131099673;

        public static int accent_red = 2131099676;

        public static int accent_yellow = 2131099677;

        public static int bg_card = 2131099684;

        public static int bg_dark = 2131099685;

        public static int bg_input = 2131099686;

        public static int bg_surface = 2131099687;

        public static int focus_border = 2131099716;

        public static int primary = 2131099789;

        public static int primary_dark = 2131099790;

        public static int text_hint = 2131099811;

        public static int text_muted = 2131099812;

        public static int text_primary = 2131099813;

        public static int text_secondary = 2131099814;

        public static int transparent_black_80 = 2131099817;

        public static int transparent_black_90 = 2131099818;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int avatar_bg_focus = 2131230799;

        public static int avatar_edit_bg = 2131230800;

        public static int avatar_nav_bg = 2131230801;

        public static int avatar_placeholder = 2131230802;

        public static int banner = 2131230803;

        public static int btn_back_bg = 2131230804;

        public static int btn_overlay_bg = 2131230809;

        public static int btn_settings_bg = 2131230814;

        public static int card_bg = 2131230815;

        public static int card_bg_focused = 2131230816;

        public static int card_placeholder = 2131230817;

        public static int chip_bg = 2131230818;

        public static int chip_bg_focused = 2131230819;

        public static int chip_bg_selector = 2131230820;

        public static int dot_green = 2131230821;

        public static int focus_border = 2131230901;

        public static int focus_border_round = 2131230902;

        public static int hero_gradient = 2131230903;

        public static int ic_search = 2131230910;

        public static int input_bg = 2131230911;

        public static int list_item_bg = 2131230962;

        public static int nav_item_bg = 2131230963;

        public static int navbar_bg = 2131230964;

        public static int progress_bar = 2131230978;

        public static int rounded_card_bg = 2131230979;

        public static int seekbar_fill = 2131230980;

        public static int seekbar_track = 2131230981;

        public static int seekbar_track_focused = 2131230982;

        public static int settings_btn_bg = 2131230983;

        public static int settings_btn_bg_focus = 2131230984;
    }

    public static final class id {

        private id() {
        }

        public static int avatar_container = 2131427421;

        public static int btn_assistir = 2131427450;

        public static int btn_avatar_next = 2131427451;

        public static int btn_avatar_prev = 2131427452;

        public static int btn_az = 2131427453;

        public static int btn_codigo = 2131427454;

        public static int btn_compat = 2131427455;

        public static int btn_favorito = 2131427456;

        public static int btn_modo_kids = 2131427457;

        public static int btn_pin_adulto = 2131427458;

        public static int btn_recarregar = 2131427459;

        public static int btn_recentes = 2131427460;

        public static int btn_recomecar = 2131427461;

        public static int btn_sair = 2131427462;

        public static int btn_stream_format = 2131427463;

        public static int btn_trocar_perfil = 2131427464;

        public static int btn_verificar = 2131427465;

        public static int btn_voltar = 2131427466;

        public static int canais_rv = 2131427472;

        public static int canais_titulo = 2131427473;

        public static int canal_nome = 2131427474;

        public static int card_image = 2131427476;

        public static int card_root = 2131427477;

        public static int card_title = 2131427478;

        public static int categorias_bar = 2131427480;

        public static int categorias_rv = 2131427481;

        public static int clock_text = 2131427493;

        public static int content_grid = 2131427506;

        public static int content_rows = 2131427507;

        public static int date_text = 2131427520;

        public static int detail_ano = 2131427529;

        public static int detail_backdrop = 2131427530;

        public static int detail_duracao = 2131427531;

        public static int detail_genero = 2131427532;

        public static int detail_poster = 2131427533;

        public static int detail_progress_container = 2131427534;

        public static int detail_progress_fill = 2131427535;

        public static int detail_rating = 2131427536;

        public static int detail_sinopse = 2131427537;

        public static int detail_titulo = 2131427538;

        public static int dica_text = 2131427551;

        public static int edit_avatar = 2131427571;

        public static int edit_btn_excluir = 2131427572;

        public static int edit_btn_salvar = 2131427573;

        public static int edit_kids = 2131427574;

        public static int edit_nome = 2131427575;

        public static int edit_pin = 2131427576;

        public static int edit_titulo = 2131427579;

        public static int ep_duracao = 2131427582;

        public static int ep_num = 2131427583;

        public static int ep_progress_container = 2131427584;

        public static int ep_progress_fill = 2131427585;

        public static int ep_root = 2131427586;

        public static int ep_thumb = 2131427587;

        public static int ep_titulo = 2131427588;

        public static int epg_canais_rv = 2131427589;

        public static int epg_canal_nome = 2131427590;

        public static int epg_categorias_rv = 2131427591;

        public static int epg_hora = 2131427592;

        public static int epg_programas_rv = 2131427593;

        public static int epg_texto = 2131427594;

        public static int epg_titulo = 2131427595;

        public static int episodios_rv = 2131427596;

        public static int fragment_container = 2131427661;

        public static int hero_badge = 2131427696;

        public static int hero_desc = 2131427697;

        public static int hero_image = 2131427698;

        public static int hero_section = 2131427699;

        public static int hero_title = 2131427700;

        public static int home_scroll = 2131427704;

        public static int instrucao_text = 2131427722;

        public static int live_btn_fav = 2131427770;

        public static int live_btn_voltar = 2131427771;

        public static int live_canal_nome = 2131427772;

        public static int live_canal_nome2 = 2131427773;

        public static int live_canal_num = 2131427774;

        public static int live_epg_atual = 2131427775;

        public static int live_epg_progress = 2131427776;

        public static int live_epg_proximo = 2131427777;

        public static int live_top = 2131427778;

        public static int loading_text = 2131427779;

        public static int logo_image = 2131427781;

        public static int mini_player = 2131427802;

        public static int modal_next_ep = 2131427803;

        public static int nav_avatar = 2131427807;

        public static int nav_avatar_container = 2131427808;

        public static int nav_items = 2131427809;

        public static int nav_logo = 2131427810;

        public static int nav_nome = 2131427811;

        public static int nav_settings_btn = 2131427812;

        public static int next_ep_btn_cancel = 2131427817;

        public static int next_ep_btn_play = 2131427818;

        public static int next_ep_countdown = 2131427819;

        public static int next_ep_titulo = 2131427820;

        public static int nome_app = 2131427822;

        public static int overlay_live = 2131427834;

        public static int overlay_loading = 2131427835;

        public static int overlay_vod_bottom = 2131427836;

        public static int overlay_vod_top = 2131427837;

        public static int page_title = 2131427842;

        public static int perfis_grid = 2131427850;

        public static int player_view = 2131427856;

        public static int search_container = 2131427884;

        public static int search_input = 2131427887;

        public static int serie_content = 2131427898;

        public static int serie_loading = 2131427899;

        public static int serie_poster = 2131427900;

        public static int serie_rating = 2131427901;

        public static int serie_sinopse = 2131427902;

        public static int serie_titulo = 2131427903;

        public static int serie_titulo_header = 2131427904;

        public static int settings_app_nome = 2131427905;

        public static int settings_logo = 2131427906;

        public static int settings_perfil = 2131427907;

        public static int settings_status = 2131427908;

        public static int settings_suporte = 2131427909;

        public static int settings_uid = 2131427910;

        public static int settings_usuario = 2131427911;

        public static int settings_versao = 2131427912;

        public static int status_dot = 2131427941;

        public static int status_text = 2131427942;

        public static int temporadas_rv = 2131427962;

        public static int titulo_text = 2131427976;

        public static int uid_display = 2131427986;

        public static int vod_btn_fwd = 2131428002;

        public static int vod_btn_next_ep = 2131428003;

        public static int vod_btn_play = 2131428004;

        public static int vod_btn_prev_ep = 2131428005;

        public static int vod_btn_rew = 2131428006;

        public static int vod_btn_voltar = 2131428007;

        public static int vod_progress_fill = 2131428008;

        public static int vod_seekbar_container = 2131428009;

        public static int vod_tempo = 2131428010;

        public static int vod_titulo = 2131428011;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131623964;

        public static int activity_player = 2131623965;

        public static int fragment_activation = 2131623977;

        public static int fragment_epg = 2131623978;

        public static int fragment_grid_page = 2131623979;

        public static int fragment_home = 2131623980;

        public static int fragment_livetv = 2131623981;

        public static int fragment_movie_detail = 2131623982;

        public static int fragment_profile_edit = 2131623983;

        public static int fragment_profiles = 2131623984;

        public static int fragment_series_detail = 2131623985;

        public static int fragment_settings = 2131623986;

        public static int item_card = 2131623989;

        public static int item_epg_programa = 2131623990;

        public static int item_episodio = 2131623991;

        public static int view_search_bar = 2131624071;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131886108;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131951621;

        public static int CardStyle = 2131951779;

        public static int ChipStyle = 2131951783;

        public static int ListItemStyle = 2131951816;

        public static int PlayerTheme = 2131951827;

        public static int SectionTitle = 2131951845;
    }

    public static final class xml {

        private xml() {
        }

        public static int network_security_config = 2132148224;
    }
}
