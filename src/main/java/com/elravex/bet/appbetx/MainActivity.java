/*
 * Loads the game list from the server, keeps it in static lists that three date tabs share, and
 * filters it by a search text and a competition spinner. onCreate restores the saved user and
 * config from SharedPreferences, builds the drawer, toolbar, pager and search widgets, and applies
 * the config's colours. onResume calls updateJogos, which posts a request, parses the JSON reply
 * on a worker thread into arrayJogos and competicoes, and then, on the UI thread, refills the
 * spinner and calls pesquisar. pesquisar copies the matching games into jogosVisiveis and asks
 * each created PlaceholderFragment to rebuild its list; each tab keeps only the games whose day
 * falls in its own range. The carregando_jogos flag is set when a fetch starts and cleared when it
 * ends, and while it is set the tabs show a progress bar. salva writes the user and config both to
 * preferences and to a cache file.
 */
package com.elravex.bet.appbetx;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.elravex.bet.appbetx.classes.Aposta;
import com.elravex.bet.appbetx.classes.Competicao;
import com.elravex.bet.appbetx.classes.Configuracoes;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.Jogo;
import com.elravex.bet.appbetx.classes.JogoCompleto;
import com.elravex.bet.appbetx.classes.Modalidade;
import com.elravex.bet.appbetx.classes.Operacao;
import com.elravex.bet.appbetx.classes.TipoModalidade;
import com.elravex.bet.appbetx.classes.Usuario;
import com.elravex.bet.appbetx.helper.Main;
import com.elravex.bet.appbetx.impressora.ImpressaoActivity;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public DrawerLayout drawer;

    /**
     * Name of the cache file that salva writes the combined user and config JSON into.
     */
    public static final String arquivoData = "data.json";

    public static ArrayList<Aposta> apostas = new ArrayList<>();
    /**
     * Every game from the last successful fetch. It is static so the static nested
     * PlaceholderFragment can read it, and it is also the lock that pesquisar and the parsing
     * thread share.
     */
    public static List<JogoCompleto> arrayJogos = new ArrayList<>();
    /**
     * The subset of arrayJogos that passed pesquisar's text and competition filters; the tabs
     * split this list by day.
     */
    public static List<JogoCompleto> jogosVisiveis = new ArrayList<>();
    /**
     * Increased by 0.50 for each headset-hook key press in onKeyDown.
     */
    double dinheiro = 0.00f;
    Toolbar toolbar;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    NavigationView navigationView;
    /**
     * Request codes for startActivityForResult; only LOGIN is checked in onActivityResult.
     */
    public static final int LOGIN = 1;
    public static final int COMPRAS = 2;
    private ActionBarDrawerToggle toggle;
    /**
     * Formats numbers with exactly two decimal places, for example 3.456 becomes "3.46".
     */
    public static DecimalFormat numberFormat = new DecimalFormat("0.00");
    public static SimpleDateFormat dateFormatServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * True from the start of updateJogos until GamesLoadedRunnable or ClearGamesRunnable runs;
     * while it is true, every tab shows only its progress bar.
     */
    private static boolean carregando_jogos = false;
    /**
     * Category lists are fetched only while this list is empty, and the request's cat field
     * reports that emptiness to the server.
     */
    public static ArrayList<Modalidade> modalidades = new ArrayList<>();
    public static ArrayList<Operacao> operacoes = new ArrayList<>();

    /**
     * Whole hours by which the device clock is ahead of the server clock, rounded. For example, a
     * gap of 9,000,000 ms is 2.5 hours, and Math.round turns that into 3.
     */
    public static int dif_fuso = 0;

    /**
     * id_user greater than 0 means logged in (see onCreateOptionsMenu); logout and saindo replace
     * it with a fresh Usuario.
     */
    public static Usuario user = new Usuario();

    public static List<TipoModalidade> tipo_modalidades = new ArrayList<>();
    /**
     * Set in onCreate; weakActivity.get() returns null once the activity has been
     * garbage-collected.
     */
    public static WeakReference<MainActivity> weakActivity;
    public NavigationAdapter navigationAdapter;

    /**
     * Replaced on each fetch, then trimmed to the competitions that isUsada reports as used; its
     * names fill the spinner.
     */
    public static List<Competicao> competicoes = new ArrayList<>();
    /**
     * Search bar container; its visibility decides whether pesquisar shows the "no games found"
     * toast.
     */
    public View barra_pesquisa;
    private Spinner competicao;
    /**
     * Server-supplied app name, colours and admin value; saved by salva and restored by load.
     */
    public static Configuracoes config = new Configuracoes();
    public EditText ed_pesquisar;

    /**
     * Preferences file shared by load and salva; it is opened in onCreate before load runs.
     */
    private SharedPreferences pref;


    public NavigationAdapter getNavigationAdapter() {
        return navigationAdapter;
    }

    /**
     * Returns the activity registered in the last onCreate, or null if it was collected. Before
     * any onCreate, weakActivity is itself null and this throws NullPointerException.
     */
    public static MainActivity getmInstanceActivity() {
        return weakActivity.get();
    }

    /**
     * Sets the title and recolours the drawer icon, tabs, status bar, nav header, app bar and
     * toolbar. Title colours are applied only when validateHex accepts them. The primary colours
     * go to Color.parseColor without that check, so they must be valid colour strings or it throws
     * IllegalArgumentException.
     */
    public void applyConfig(Configuracoes config) {
        Helper h = new Helper();
        setTitle(config.nome_app);

        if (h.validateHex(config.c_texto_titulos)) {
            toggle.getDrawerArrowDrawable()
                    .setColor(Color.parseColor(config.c_texto_titulos));
        }

        // Tab text colours need both the normal and the selected colour to be valid.
        if (h.validateHex(config.c_texto_titulos) && h.validateHex(config.c_texto_titulos_selecionado)) {
            TabLayout tabLayout = findViewById(R.id.tabs);
            tabLayout.setTabTextColors(Color.parseColor(config.c_texto_titulos), Color.parseColor(config.c_texto_titulos_selecionado));
        }

        Window window = this.getWindow();
        AppBarLayout bar = findViewById(R.id.appbar);

        // Everything below runs only on KitKat or later with a window and an app bar present;
        // otherwise the bars keep their layout colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && window != null && bar != null) {
            // Clear translucent status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // setStatusBarColor exists only from Lollipop, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // is what lets the window paint that colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.parseColor(config.c_primary_dark));
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            }

            // Drawer header background: a horizontal gradient from the dark primary colour on the
            // left to the light one on the right, with square corners.
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{
                            Color.parseColor(config.c_primary_dark),
                            Color.parseColor(config.c_primary_light)
                    });
            gd.setCornerRadius(0f);

            // Requires the navigation view to have a header at index 0 that contains a view with
            // id bg.
            navigationView.getHeaderView(0).findViewById(R.id.bg).setBackground(gd);
            bar.setBackgroundColor(Color.parseColor(config.c_primary));
            toolbar.setBackgroundColor(Color.parseColor(config.c_primary));
            if (h.validateHex(config.c_texto_titulos)) {
                toolbar.setTitleTextColor(Color.parseColor(config.c_texto_titulos));
            }
        }


    }

    /**
     * The order matters: pref must exist before load reads it, the layout must be set before any
     * findViewById, and the toggle and navigationView must exist before applyConfig uses them at
     * the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Same preferences file that salva writes, so the user and config survive restarts.
        pref = getSharedPreferences("com.elravex.appx", Context.MODE_PRIVATE);

        // Weak reference to activity
        weakActivity = new WeakReference<>(MainActivity.this);

        setContentView(R.layout.activity_main);

        // Runs before updateNavBar so the menu and drawer reflect the saved login state.
        load();

        // Set up the toolbar.
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        this.toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(this.toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        this.toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationAdapter = new NavigationAdapter(navigationView, this);

        // Needs navigationAdapter, which is built on the line above.
        updateNavBar();

        // Holds the fragment references that updateJogos, pesquisar and invalidateListaJogos loop
        // over.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        // Creates one tab per pager page, titled by getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        ed_pesquisar = findViewById(R.id.ed_pesquisar);

        ed_pesquisar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the search text refilters the games.
                pesquisar();
            }
        });

        competicao = findViewById(R.id.competicao);
        // Each spinner selection reruns pesquisar through CompeticaoSelectionListener.
        competicao.setOnItemSelectedListener(new CompeticaoSelectionListener());

        barra_pesquisa = findViewById(R.id.pesquisar);

        // Applies the config restored by load, before the first fetch replaces it.
        applyConfig(config);
    }

    /**
     * Refetches all games. The flag is set and the tabs are invalidated first, so they show the
     * progress bar while the request is in flight. Called from onResume and from the update menu
     * item.
     */
    public void updateJogos() {
        carregando_jogos = true;

        for (int i = 0; i < mSectionsPagerAdapter.placeholderFragments.length; i++) {
            if (mSectionsPagerAdapter.placeholderFragments[i] != null) {
                mSectionsPagerAdapter.placeholderFragments[i].invalidate();
            }
        }

        HttpPost request = new HttpPost(Main.getInstance().getUrl() + "apijson/getJogos") {

            @Override
            public void onRequestOutput(final String output, final int responseCode) {

                // Log call that records the length of the raw reply.
                Log.i("#DEBUG", "update Games SIZE = " + output.length());

                // Parsing runs on a new thread, and the UI is touched only through runOnUiThread.
                // A JSONException or ParseException is printed and execution still reaches
                // GamesLoadedRunnable, which clears the flag and shows the current lists.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final JSONObject jsonObject = new JSONObject(output);

                            // A "code" key means the server rejected the session. Returning here
                            // skips the GamesLoadedRunnable posted at the end of run(), so
                            // ClearGamesRunnable empties the lists and resets carregando_jogos.
                            if (jsonObject.has("code")) {
                                saindo(jsonObject.getString("message"));
                                runOnUiThread(new ClearGamesRunnable());
                                return;
                            }

                            // The config is replaced and saved before the version check, so even
                            // an outdated app picks up the new name and colours.
                            config.loadObject(jsonObject.getString("configuracoes"));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyConfig(config);
                                }
                            });

                            // Persists the newly loaded config through the currently registered
                            // activity.
                            getmInstanceActivity().salva();

                            Log.d("Versao", "local:" + Integer.parseInt(getResources().getString(R.string.versao)));
                            Log.d("Versao", "remota:" + jsonObject.getInt("versao"));

                            // A server version higher than the string resource versao skips
                            // loading games, so arrayJogos keeps its earlier contents, and shows
                            // the update dialog instead.
                            if (jsonObject.getInt("versao") <= Integer.parseInt(getResources().getString(R.string.versao))) {
                                // Hour offset between the device clock and the server clock
                                dif_fuso = Math.round((
                                        new Date().getTime() - (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(jsonObject.getString("hora_servidor")).getTime()
                                ) / 3600000.0f);

                                // Each JogoCompleto is built with the full competition list,
                                // before unused competitions are removed below.
                                ArrayList<Jogo> jogos = Jogo.getArray(jsonObject.getString("jogos"));
                                competicoes = Competicao.getArray(jsonObject.getString("competicoes"));
                                // Static, so categories are loaded at most once while the process
                                // lives and the list stays non-empty.
                                if (modalidades.isEmpty()) {
                                    modalidades = Modalidade.getArray(jsonObject.getString("modalidades"));
                                    tipo_modalidades = TipoModalidade.getArray(jsonObject.getString("tipo_modalidade"));
                                }

                                // Held while the list is rebuilt, as pesquisar holds it while it reads.
                                synchronized (arrayJogos) {
                                    arrayJogos.clear();

                                    Log.i("#DEBUG", "jogos.size " + jogos.size());

                                    for (int i = 0; i < jogos.size(); i++) {
                                        arrayJogos.add(new JogoCompleto(jogos.get(i), competicoes));
                                    }
                                }

                                // Walks backwards so that removing an entry does not shift the
                                // entries still to be checked. For example, removing index 3 of 5
                                // leaves indices 0 to 2 untouched.
                                for (int i = competicoes.size() - 1; i >= 0; i--) {
                                    if (!competicoes.get(i).isUsada()) {
                                        competicoes.remove(i);
                                    }
                                }

                            } else {
                                // The builder is made on the worker thread, but it is only
                                // configured and shown inside runOnUiThread.
                                final AlertDialog.Builder dialog;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    dialog = new AlertDialog.Builder(MainActivity.this,
                                            android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    dialog = new AlertDialog.Builder(MainActivity.this);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setTitle("Alerta")
                                                .setMessage("Atualize seu aplicativo.")
                                                .setPositiveButton(android.R.string.yes, new UpdateDialogOkListener())
                                                .setOnCancelListener(new UpdateDialogCancelListener())
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    }

                                    // OK opens the server base URL with ACTION_VIEW and finishes
                                    // this activity.
                                    class UpdateDialogOkListener implements DialogInterface.OnClickListener {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Main.getInstance().getUrl())));
                                            MainActivity.this.finish();
                                        }
                                    }

                                    // Cancelling the dialog, for example with the back key, also
                                    // finishes the activity, so an outdated app cannot continue
                                    // past it.
                                    class UpdateDialogCancelListener implements DialogInterface.OnCancelListener {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                            MainActivity.this.finish();
                                        }
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();

                        }
                        // Reached after a successful load, after the update dialog is posted and
                        // after a caught exception; it is skipped only by the early return on a
                        // "code" reply.
                        runOnUiThread(new GamesLoadedRunnable());
                    }

                    // Clears the loading flag, fills the spinner with "Todas" followed by the used
                    // competition names, then reruns pesquisar so the tabs show the new list.
                    class GamesLoadedRunnable implements Runnable {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, arrayJogos.size() + " jogos disponíveis", Toast.LENGTH_SHORT).show();
                            carregando_jogos = false;

                            List<String> lista = new ArrayList<String>();
                            lista.add("Todas");
                            for (int i = 0; i < competicoes.size(); i++) {
                                if (competicoes.get(i).isUsada()) {
                                    lista.add(competicoes.get(i).nome);

                                }
                            }
                            competicao.setAdapter(new ArrayAdapter<String>(
                                    MainActivity.this,
                                    android.R.layout.simple_spinner_dropdown_item,
                                    lista));
                            pesquisar();
                        }
                    }

                    // Orders competitions by nome using String.compareTo, which is case-sensitive,
                    // so upper-case names sort before lower-case ones.
                    class CompeticaoNameComparator implements Comparator<Competicao> {


                        @Override
                        public int compare(Competicao o1, Competicao o2) {
                            return o1.nome.compareTo(o2.nome);
                        }
                    }

                    // Orders games by the natural ordering of jogo.data_final.
                    class JogoDataFinalComparator implements Comparator<JogoCompleto> {


                        @Override
                        public int compare(JogoCompleto o1, JogoCompleto o2) {
                            return o1.jogo.data_final.compareTo(o2.jogo.data_final);
                        }
                    }
                }).start();

            }

            // Used when the server rejects the session: it empties both game lists, clears the
            // loading flag, leaves only "Todas" in the spinner, and lets pesquisar show the empty
            // message in each tab.
            class ClearGamesRunnable implements Runnable {
                @Override
                public void run() {
                    arrayJogos.clear();
                    jogosVisiveis.clear();
                    carregando_jogos = false;
                    List<String> lista = new ArrayList<String>();
                    lista.add("Todas");
                    competicao.setAdapter(new ArrayAdapter<String>(
                            MainActivity.this,
                            android.R.layout.simple_spinner_dropdown_item,
                            lista));
                    pesquisar();
                }
            }
        };

        // Sends the admin value from config, cat as "true" or "false" depending on whether
        // categories are still missing, and the user's id and token.
        request.addField("admin", MainActivity.config.admin);
        request.addField("cat", String.valueOf(modalidades.isEmpty()));
        request.addField("id_user", String.valueOf(user.id_user));
        request.addField("token", user.token);
        request.send();
    }

    /**
     * Only tells the existing adapters to redraw; unlike pesquisar, it does not refilter or
     * re-split the games. Pages that have not been created yet are null and are skipped.
     */
    public void invalidateListaJogos() {
        for (int i = 0; i < mSectionsPagerAdapter.placeholderFragments.length; i++) {
            if (mSectionsPagerAdapter.placeholderFragments[i] != null) {
                mSectionsPagerAdapter.placeholderFragments[i].listaJogos.notifyDataSetChanged();
            }
        }
    }

    public void updateNavBar() {
        // Makes the system call onCreateOptionsMenu again, so the login or logout menu matches
        // user.id_user.
        invalidateOptionsMenu();
        navigationAdapter.update();
    }

    public void setValor(String valor) {
        navigationAdapter.setValor(valor);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Assigned in onCreateView; invalidate uses them to switch between the progress bar, the
         * empty message and the list.
         */
        public ProgressBar load;
        public View msg;
        public ListView lista;
        public ListaJogos listaJogos;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Rebuilds this tab's adapter from jogosVisiveis. Today, tomorrow and the day after are
         * turned into yyyyMMdd numbers, so numeric order equals date order, and Calendar.add
         * handles month and year ends. Each game's data is compared against these numbers, so it
         * must use the same yyyyMMdd scale.
         */
        public void invalidate() {
            Date dt = new Date();
            Calendar c = Calendar.getInstance();
            SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
            try {
                // Formatting and then parsing back strips the time of day, leaving midnight. If
                // parsing fails, dt keeps the current time, which still formats to the same day.
                dt = date_format.parse(date_format.format(dt));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Log.w("#DEBUG", " data " + dt.toString());
            c.setTime(dt);

            long hoje = Long.parseLong(date_format.format(c.getTime()));
            c.add(Calendar.DATE, 1);
            long amanha = Long.parseLong(date_format.format(c.getTime()));
            c.add(Calendar.DATE, 1);
            long depois = Long.parseLong(date_format.format(c.getTime()));

            boolean dataCompleta = false;

            ArrayList<JogoCompleto> js = new ArrayList<JogoCompleto>();
            // Section 1 keeps today's games and section 2 tomorrow's. Section 3 keeps everything
            // from the day after tomorrow onward plus any past days, and shows full dates.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 1:
                    for (int i = 0; i < jogosVisiveis.size(); i++) {
                        if (jogosVisiveis.get(i).data >= hoje && jogosVisiveis.get(i).data < amanha) {
                            js.add(jogosVisiveis.get(i));
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < jogosVisiveis.size(); i++) {
                        if (jogosVisiveis.get(i).data >= amanha && jogosVisiveis.get(i).data < depois) {
                            js.add(jogosVisiveis.get(i));
                        }
                    }
                    break;
                case 3:
                    dataCompleta = true;
                    for (int i = 0; i < jogosVisiveis.size(); i++) {
                        if (jogosVisiveis.get(i).data >= depois || jogosVisiveis.get(i).data < hoje) {
                            js.add(jogosVisiveis.get(i));
                        }
                    }
                    break;
            }

            // A new adapter is built on every call instead of updating the old one;
            // invalidateListaJogos relies on this field.
            listaJogos = new ListaJogos(getActivity(), js, competicoes);
            listaJogos.setDataCompleta(dataCompleta);

            lista.setAdapter(listaJogos);


            // Loading takes priority: while a fetch runs, only the progress bar shows, even if
            // earlier games exist. After that, an empty day shows msg instead of the list.
            if (carregando_jogos) {
                load.setVisibility(View.VISIBLE);
                lista.setVisibility(View.GONE);
                msg.setVisibility(View.GONE);
            } else {
                if (js.isEmpty()) {
                    msg.setVisibility(View.VISIBLE);
                    lista.setVisibility(View.GONE);
                    load.setVisibility(View.GONE);
                } else {
                    msg.setVisibility(View.GONE);
                    lista.setVisibility(View.VISIBLE);
                    load.setVisibility(View.GONE);
                }
            }

        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            load = rootView.findViewById(R.id.load);

            msg = rootView.findViewById(R.id.msg);

            lista = rootView.findViewById(R.id.lista);
            // Fills the tab right away from the current jogosVisiveis, so a page created after a
            // fetch still shows its games.
            invalidate();
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * One slot per page, filled lazily; a slot stays null until its page is created.
         */
        PlaceholderFragment[] placeholderFragments = new PlaceholderFragment[3];

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            PlaceholderFragment f = PlaceholderFragment.newInstance(position + 1);
            placeholderFragments[position] = f;
            return f;
        }

        /**
         * After recreation, FragmentPagerAdapter reuses the existing fragments without calling
         * getItem, so the references are refreshed here as well.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            placeholderFragments[position] = (PlaceholderFragment) createdFragment;
            return createdFragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        /**
         * Titles for the three day tabs; any position outside 0 to 2 gets null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "HOJE";
                case 1:
                    return "AMANHA";
                case 2:
                    return "DEPOIS";
            }
            return null;
        }
    }

    /**
     * Strips accents from the search text, lowercases it, and keeps games whose competition or
     * game name (treated the same way) contains it. The spinner choice must be "Todas" or exactly
     * equal to the game's competition. Afterwards every created tab re-splits the result.
     */
    public void pesquisar() {
        String criterioTexto = Helper.removerAcentos(ed_pesquisar.getText().toString().trim()).toLowerCase();

        jogosVisiveis.clear();

        String nome_comp = (String) competicao.getSelectedItem();

        int i = 0;
        // Holds the same lock as the parsing thread, so the game list is never read halfway
        // through a rebuild.
        synchronized (arrayJogos) {
            for (; i < arrayJogos.size(); i++) {
                if (Helper.removerAcentos(arrayJogos.get(i).competicao).toLowerCase().contains(criterioTexto) ||
                        Helper.removerAcentos(arrayJogos.get(i).jogo.nome).toLowerCase().contains(criterioTexto)) {
                    if (nome_comp.equals("Todas") || arrayJogos.get(i).competicao.equals(nome_comp)) {
                        jogosVisiveis.add(arrayJogos.get(i));
                    }
                }
            }
        }
        // The toast appears only while the search bar is open, so an empty refresh with the bar
        // hidden stays silent.
        if (jogosVisiveis.isEmpty() && barra_pesquisa.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, "Nenhum jogo encontrado", Toast.LENGTH_SHORT).show();
        }
        Log.d("#DEBUG", "pesquisar " + arrayJogos.size() + "/" + jogosVisiveis.size());

        // Reuses the counter i from the filtering loop.
        for (i = 0; i < mSectionsPagerAdapter.placeholderFragments.length; i++) {
            if (mSectionsPagerAdapter.placeholderFragments[i] != null) {
                mSectionsPagerAdapter.placeholderFragments[i].invalidate();
            }
        }
    }

    /**
     * Shows or hides the search bar, then resets the text and selects spinner item 0, which is
     * "Todas" after a load. setText also fires the TextWatcher, so pesquisar runs from there as
     * well as from the explicit call.
     */
    public void pesquisarToogle(View v) {
        if (barra_pesquisa.getVisibility() == View.GONE) {
            barra_pesquisa.setVisibility(View.VISIBLE);
            ed_pesquisar.requestFocus();
        } else {
            barra_pesquisa.setVisibility(View.GONE);
        }
        ed_pesquisar.setText("");
        competicao.setSelection(0);
        pesquisar();
    }

    @Override
    protected void onResume() {
        // Every return to the foreground refetches the games, including the return from
        // LoginActivity.
        super.onResume();

        updateJogos();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login result refreshes the menu and drawer; other request codes, such as the
        // print screen's 0, are ignored.
        if (requestCode == LOGIN) {
            updateNavBar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (user.id_user > 0) {
            getMenuInflater().inflate(R.menu.menu_logado, menu);

        } else
            getMenuInflater().inflate(R.menu.menu_deslogado, menu);

        return true;
    }

    /**
     * Restarts the app: makeRestartActivityTask launches the launcher component as a fresh task,
     * and exit(0) ends the process, so every static field starts over.
     */
    private static void triggerRebirth(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The update item refetches the games and asks the navigation adapter for the balance.
        if (id == R.id.action_update) {
            updateJogos();
            navigationAdapter.getSaldo();
            return true;
        } else if (id == R.id.action_login) {
            Intent intent = new Intent(
                    this,
                    LoginActivity.class
            );
            startActivityForResult(intent, LOGIN);
            return true;
        } else if (id == R.id.action_logout) {

            // Logout asks for confirmation first; "no" just closes the dialog.
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Deseja realmente sair?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Saves the logged-out user before the restart, so load finds no
                            // session afterwards.
                            user = new Usuario();
                            salva();

                            triggerRebirth(MainActivity.this);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            return true;

        } else if (id == R.id.action_configuracoes) {
            configuracoes();
            return true;
        }else if (id == R.id.act_print_jogos) {
            // Opens the print screen with the imprimir_jogos extra set to true.
            Intent intentImpressao = new Intent( this, ImpressaoActivity.class);
            intentImpressao.putExtra("imprimir_jogos",true);
            startActivityForResult(intentImpressao, 0);
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports a rejected session with a dialog that cannot be cancelled. It posts to the UI thread
     * because updateJogos calls it from the worker thread. The user is reset and saved only when
     * OK is pressed.
     */
    public void saindo(String message) {
        final String mensagem = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNavBar();
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
                builder.setMessage(mensagem)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                user = new Usuario();
                                salva();
                                updateNavBar();
                            }
                        });
                final androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }


    /**
     * Shows the ticket printing options. The switches start from the values stored by
     * ImpressaoActivity and are saved only when OK is pressed. The disconnect and forget buttons
     * act immediately, whether or not OK is pressed later.
     */
    private void configuracoes() {
        androidx.appcompat.app.AlertDialog.Builder mensagem = new androidx.appcompat.app.AlertDialog.Builder(this);

        mensagem.setTitle("Configurações");
        mensagem.setMessage("As configurações de tamanho se aplicam apenas" +
                " aos itens do bilhete impresso.");

        View v = getLayoutInflater().inflate(R.layout.alert_configuracoes, null);

        final Switch imagem = v.findViewById(R.id.imagem);
        final Switch largura = v.findViewById(R.id.largura);
        final Switch altura = v.findViewById(R.id.altura);
        final Switch campeonato = v.findViewById(R.id.campeonato);

        v.findViewById(R.id.btn_con).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The warning toast appears only when the printer is already disconnected;
                // disconnect is called in every case.
                if (!ImpressaoActivity.isConected())
                    Toast.makeText(MainActivity.this, "Impressora desconectada", Toast.LENGTH_LONG).show();

                ImpressaoActivity.disconnect();
            }
        });
        v.findViewById(R.id.btn_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this, "A impressora foi esquecida", Toast.LENGTH_LONG).show();
                // Setting the stored printer MAC to empty removes the remembered printer.
                ImpressaoActivity.setImpressoraMAC(MainActivity.this, "");
            }
        });

        imagem.setChecked(ImpressaoActivity.getPRINT_LOGO(this));
        largura.setChecked(ImpressaoActivity.getDobroLargura(this));
        altura.setChecked(ImpressaoActivity.getDobroAltura(this));
        campeonato.setChecked(ImpressaoActivity.getCampeonato(this));

        mensagem.setView(v);

        mensagem.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ImpressaoActivity.setPRINT_LOGO(MainActivity.this, imagem.isChecked());
                ImpressaoActivity.setDobroFonte(MainActivity.this, largura.isChecked(), altura.isChecked());
                ImpressaoActivity.setCampeonato(MainActivity.this, campeonato.isChecked());
            }
        });

        mensagem.show();
    }


    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a second back press saves and leaves the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            salva();
            super.onBackPressed();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Headset-hook presses are consumed here; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {


            dinheiro += 0.50f;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reruns pesquisar each time a spinner item is selected.
     */
    class CompeticaoSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            pesquisar();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * commit writes synchronously, so the data is on disk before triggerRebirth ends the process.
     * The same user and config JSON also goes into the data.json cache as one object with user and
     * config keys.
     */
    public void salva() {
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("config", this.config.getJSON().toString());
        edit.putString("user", this.user.getJSON().toString());
        edit.commit();
        Helper.salvaCache(this, arquivoData, "{\"user\":" + user.getJSON() + ",\"config\":" + config.getJSON() + "}");
    }

    /**
     * Creates the objects if they are null, then loads each from its saved string, or from a fresh
     * Usuario's JSON when the key is missing, as on a first run.
     */
    public void load() {
        if (this.user == null) this.user = new Usuario();
        this.user.loadObject(pref.getString("user", new Usuario().getJSON().toString()));

        if (this.config == null) this.config = new Configuracoes();
        this.config.loadObject(pref.getString("config", new Usuario().getJSON().toString()));
    }
}
