/*
 * Runs a screen that finds Bluetooth devices, connects to the chosen or remembered printer over an
 * RFCOMM socket, and prints to it. onCreate lists bonded devices, starts discovery, and adds
 * devices found by the broadcast receiver to the list. If a printer address was saved, it connects
 * to it at once; otherwise a tap on a list item connects to that device. Each connection runs on a
 * worker thread. Back on the UI thread it prints either a bet ticket from the static head and
 * body, or today's games from MainActivity.jogosVisiveis, and then finishes the screen. The socket
 * and output stream are static, so print methods called on a new instance still write to the open
 * connection. The static get/set helpers keep the printer address and print options in
 * SharedPreferences.
 */
package com.elravex.bet.appbetx.impressora;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.elravex.bet.appbetx.MainActivity;
import com.elravex.bet.appbetx.R;
import com.elravex.bet.appbetx.classes.Helper;
import com.elravex.bet.appbetx.classes.ItemAposta;
import com.elravex.bet.appbetx.classes.JogoCompleto;
import com.elravex.bet.appbetx.classes.Operacao;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class ImpressaoActivity extends AppCompatActivity {
    /**
     * Request code sent with the BLUETOOTH_SCAN and BLUETOOTH_CONNECT request in
     * needsBluetoothPermission.
     */
    private static final int REQUEST_BLUETOOTH_SCAN = 1;
    /**
     * Service UUID used by both connection paths when they create the insecure RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Ticket header read by printBill. It must be set before a ticket is printed, because
     * printBill reads its fields right after the socket check.
     */
    public static Operacao head;
    /**
     * Bet lines that printBill prints one block each, in list order.
     */
    public static ArrayList<ItemAposta> body;
    /**
     * Taken from the intent extra in onCreate. After connecting, false prints the ticket and true
     * prints the day's games.
     */
    public static boolean imprimir_jogos = false;
    /**
     * Static, like the socket and stream below, so every instance shares one adapter and one
     * connection.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set by printBill and printJogos from the socket. All write helpers use it, so it must be set
     * before any of them runs.
     */
    private static OutputStream outputStream;
    /**
     * Null means no connection. The connect threads set it, and the finally blocks read it to
     * decide between printing and showing "Desconectado".
     */
    private static BluetoothSocket mbtSocket = null;
    /**
     * Cleared in onCreate and appended to only by printUnicode.
     */
    public static String outputDebug = "";
    private ListView disp;
    /**
     * Backing list for ListaDispositivos, filled from bonded devices and from discovery
     * broadcasts.
     */
    private ArrayList<DispBluetooth> dispositivos;
    private ListaDispositivos listAdapter;
    private TextView status;
    private Switch lembrarImpressora;
    /**
     * Follows the switch. When true, the click handler saves the tapped address before it
     * connects.
     */
    private boolean lembrarImpressoraBool;
    /**
     * Loaded in onCreate. An empty string means no printer is remembered and the user must choose
     * one.
     */
    private String impressoraMAC;
    /**
     * Registered in onCreate and onRestart, removed in onStop. It handles only ACTION_FOUND
     * broadcasts.
     */
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                try {
                    // The DispBluetooth constructor reads the device's name and address, so a
                    // missing device extra throws here and the catch below swallows it.
                    DispBluetooth dispositivo = new DispBluetooth(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    //procura por duplicidade
                    boolean repetido = false;
                    // Linear scan by address that stops at the first match, so a device seen
                    // several times during discovery appears only once.
                    for(int i=0;i<dispositivos.size() && !repetido;i++){
                        if(dispositivos.get(i).address.equals(dispositivo.address)){
                            repetido = true;
                        }
                    }
                    if(!repetido){//se nao for repetido adiciona
                        dispositivos.add(dispositivo);
                        // A fresh adapter is set after each addition so the ListView redraws with
                        // the new entry.
                        listAdapter = new ListaDispositivos();
                        disp.setAdapter(listAdapter);
                    }
                    Log.i("#DEBUG", "NOVO DISPOSITIVO => "+dispositivo.toString());
                }catch (Exception ex){
                    ex.fillInStackTrace();
                }

            }
        }
    };
    /**
     * Connects to the saved address without waiting for a tap and hides the list and switch. The
     * socket is connected on a new thread, and the UI thread then prints or shows the failure,
     * just as in DeviceClickListener.
     */
    private void quickPrint(){
        status.setText("Conectando...");
        disp.setVisibility(View.GONE);
        lembrarImpressora.setVisibility(View.GONE);
        new Thread(new Runnable() {

            public void run() {
                try {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(impressoraMAC);
                    mbtSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    // Discovery is cancelled before connect(), because a running scan slows down
                    // the connection attempt on Android.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    mbtSocket.connect();
                } catch (IOException eConnectException) {
                    // Final copy so the UI Runnable below can show the exception text.
                    final IOException ex = eConnectException;
                    ex.printStackTrace();
                    ImpressaoActivity.this.runOnUiThread(new Runnable() {

                        public void run() {
                            status.setText("Desconectado");
                            Toast.makeText(getApplicationContext(), "Não é possível estabilizar a conexão", Toast.LENGTH_SHORT).show();
                            Helper.alert(ImpressaoActivity.this,"Erro interno", ex.toString());
                            // Discovery is restarted after the failure, but in this path the
                            // device list stays hidden.
                            mBluetoothAdapter.startDiscovery();
                        }
                    });
                    // The half-open socket is closed and nulled so the finally block sees null and
                    // reports "Desconectado".
                    try {
                        if (mbtSocket != null) {
                            mbtSocket.close();
                        }
                    } catch (IOException eCloseException) {
                        eCloseException.printStackTrace();
                    }
                    mbtSocket = null;
                }
                finally {
                    // Runs after both success and failure; whether mbtSocket is null is the only
                    // thing that tells them apart here.
                    ImpressaoActivity.this.runOnUiThread(new Runnable() {

                        public void run() {
                            if (mbtSocket != null) {
                                status.setText("Conectado");
                                status.setTextColor(Color.parseColor("#388E3C"));
                                if(imprimir_jogos == false) {
                                    // A new instance is used; it reaches the connection through
                                    // the static socket, and this activity is passed as the
                                    // Context.
                                    new ImpressaoActivity().printBill(ImpressaoActivity.this);
                                }else{
                                    ArrayList<JogoCompleto> js = new ArrayList<>();
                                    Date dt = new Date();
                                    Calendar c = Calendar.getInstance();
                                    SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
                                    // Formatting and then parsing with yyyyMMdd drops the time of
                                    // day, so dt becomes midnight of the current day.
                                    try {
                                        dt = date_format.parse(date_format.format(dt));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    Log.w("#DEBUG", " data "+dt.toString());
                                    c.setTime(dt);
                                    // hoje and amanha are eight-digit yyyyMMdd numbers.
                                    // Calendar.add carries over into the next month or year, so
                                    // numeric order matches date order. A game is kept when its
                                    // data is at least hoje and below amanha.
                                    long hoje = Long.parseLong(date_format.format(c.getTime()));
                                    c.add(Calendar.DATE, 1);
                                    long amanha = Long.parseLong(date_format.format(c.getTime()));
                                    for(int i = 0; i < MainActivity.jogosVisiveis.size();i++){
                                        if(MainActivity.jogosVisiveis.get(i).data >= hoje && MainActivity.jogosVisiveis.get(i).data < amanha ){
                                            js.add(MainActivity.jogosVisiveis.get(i));
                                        }
                                    }
                                    new ImpressaoActivity().printJogos(ImpressaoActivity.this, js);
                                }
                                // The screen closes once printing returns, whether or not the
                                // writes succeeded.
                                ImpressaoActivity.this.finish();
                            } else {
                                status.setText("Desconectado");
                                status.setTextColor(Color.BLACK);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * NFD splits each accented letter into its base letter plus combining marks, and the regex
     * removes the marks, so "Impressão" becomes "Impressao".
     */
    public static String deAccent(String str) {
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressao);

        setTitle("Impressão");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            //Cor da barra
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }
        outputDebug = "";
        // Defaults to false, which means printing a ticket when the caller passes no extra.
        imprimir_jogos = getIntent().getBooleanExtra("imprimir_jogos", false);
        status = findViewById(R.id.status);
        disp = findViewById(R.id.lista);
        lembrarImpressora = findViewById(R.id.lembrarImpressora);
        // The switch is optional in the layout, so its listener is attached only when it exists.
        if(lembrarImpressora != null){
            lembrarImpressora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        lembrarImpressoraBool = true;
                    }else{
                        lembrarImpressoraBool = false;
                    }
                }
            });
        }
        // The list and adapter must exist before initDevicesList and the receiver, since both fill
        // and redraw them.
        dispositivos = new ArrayList<>();
        listAdapter = new ListaDispositivos();
        disp.setAdapter(listAdapter);
        disp.setOnItemClickListener(new DeviceClickListener());
        impressoraMAC = getImpressoraMAC(getApplicationContext());
        //bluetooth
        try {
            // Any non-zero code closes the screen before the receiver is registered; onStop's
            // unregisterReceiver then throws and is caught there.
            if (initDevicesList() != 0){
                finish();
                return;
            }
            registerReceiver(mBTReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),"Erro ao iniciar impressora, cheque as permissões bluetooth.",Toast.LENGTH_LONG).show();
            finish();
        }
        // A remembered printer skips manual selection and connects right away.
        if(!impressoraMAC.equals("")){
            quickPrint();
        }
    }

    /**
     * Returns true, after asking the user, when either permission is missing on API 31 or later.
     * The request is answered later, so callers give up for now. Below API 31 it always returns
     * false.
     */
    private boolean needsBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_SCAN);
                Toast.makeText(getApplicationContext(), "Precisamos de permissão para acessar o bluetooth", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Inicia o Bluetooth
     * @return
     * 0 = sucesso
     * -1 = sem suporte a bluetooth ou permissão pendente
     * -2 = catastrofe na permissão ou nas demais configurações
     * -3 = sem permissao bluetooth
     */

    private int initDevicesList() {
        // Closes any earlier socket and empties the list before scanning again.
        flushData();
        // Stores the default adapter in the static field and checks it in one step; null means the
        // device has no Bluetooth.
        if ((mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null) {
            Toast.makeText(getApplicationContext(), "Bluetooth não suportado!!", Toast.LENGTH_LONG).show();
            return -1;
        }
        // A pending permission gives -1, the same code as no Bluetooth support.
        if (needsBluetoothPermission()) {
            Toast.makeText(getApplicationContext(), "Precisamos de permissão para acessar o bluetooth", Toast.LENGTH_LONG).show();
            return -1;
        }
        try {
            if (mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();

            // Turns the adapter on and starts discovery. Found devices arrive through mBTReceiver,
            // not through this method.
            mBluetoothAdapter.enable();
            mBluetoothAdapter.startDiscovery();
            Toast.makeText(getApplicationContext(), "Procurando os dispositivos...", Toast.LENGTH_LONG).show();

            Set<BluetoothDevice> btDeviceList;
            try {
                // Blocks the calling thread, which is the UI thread from onCreate and the menu,
                // for one second before the bonded devices are read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Bonded devices replace the list contents. Discovered devices are added later by the
            // receiver, which skips addresses already listed.
            btDeviceList = mBluetoothAdapter.getBondedDevices();
            try {
                dispositivos.clear();
                ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(btDeviceList);
                for(int i = 0; i < devices.size(); i++){
                    dispositivos.add(new DispBluetooth(devices.get(i)));
                }
                listAdapter = new ListaDispositivos();
                disp.setAdapter(listAdapter);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Erro ao listar dispositivos", Toast.LENGTH_LONG).show();
            }

        }catch (SecurityException se){
            Toast.makeText(getApplicationContext(), "Precisamos de permissão para acessar o bluetooth", Toast.LENGTH_LONG).show();
            return -3;
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Erro ao iniciar bluetooth", Toast.LENGTH_LONG).show();
            return -2;
        }
        return 0;
    }

    /**
     * Resets connection and scan state before a new device listing.
     */
    private void flushData() {
        try {
            if(mbtSocket != null){
                mbtSocket.close();
                mbtSocket = null;
            }
            if (mBluetoothAdapter != null){
                // Without permission it returns here, before cancelling discovery and before
                // clearing the list.
                if(needsBluetoothPermission()) return;
                     mBluetoothAdapter.cancelDiscovery();
            }
            if(dispositivos != null){
                dispositivos.clear();
            }
            // finalize() is declared to throw Throwable, which is why the second catch below
            // exists.
            finalize();
        } catch (Exception e){
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the socket's own connection state; returns false when no socket exists.
     */
    public static boolean isConected() {
        if(mbtSocket != null){
            return  mbtSocket.isConnected();
        }else {
            return false;
        }
    }

    /**
     * Closes the shared socket if present and clears it even when close fails.
     */
    public static void disconnect(){
        try {
            if (mbtSocket != null) {
                mbtSocket.close();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        mbtSocket = null;
    }

    /**
     * Reads the stored int and narrows it to a byte; 0x21 is used when nothing was saved.
     */
    public static byte getFONT_SIZE(Context c){
        return (byte) c.getSharedPreferences("SIZE_FONT", Context.MODE_PRIVATE).getInt("SIZE", 0x21);
    }


    /**
     * commit() writes synchronously, unlike the apply() calls in the other setters.
     */
    public static void setFONT_SIZE(Context c, int size){
        SharedPreferences.Editor editor = c.getSharedPreferences("SIZE_FONT", Context.MODE_PRIVATE).edit();
        editor.putInt("SIZE",size);
        editor.commit();
        return;
    }

    /**
     * Saves both doubling flags; printBill and printJogos combine them into a size index from 1 to
     * 4.
     */
    public static void setDobroFonte(Context c, boolean dobroLargura, boolean dobroAltura){
        SharedPreferences.Editor editor = c.getSharedPreferences("dobroFonte", Context.MODE_PRIVATE).edit();
        editor.putBoolean("largura", dobroLargura);
        editor.putBoolean("altura",dobroAltura);
        editor.apply();
    }
    /**
     * Flag read by printBill to decide whether each bet line starts with its championship.
     */
    public static void setCampeonato(Context c, boolean campeonato){
        SharedPreferences.Editor editor = c.getSharedPreferences("campeonato", Context.MODE_PRIVATE).edit();
        editor.putBoolean("campeonato", campeonato);
        editor.apply();
    }
    public static boolean getCampeonato(Context c){
        return c.getSharedPreferences("campeonato", Context.MODE_PRIVATE).getBoolean("campeonato",false);
    }
    /**
     * Written from the click handler when the remember switch is on; onCreate reads it back to
     * decide on quickPrint.
     */
    public static void setImpressoraMAC(Context c, String MAC){
        SharedPreferences.Editor editor = c.getSharedPreferences("impressoraMAC", Context.MODE_PRIVATE).edit();
        editor.putString("impressoraMAC", MAC);
        editor.apply();
    }
    public static String getImpressoraMAC(Context c){
        return c.getSharedPreferences("impressoraMAC", Context.MODE_PRIVATE).getString("impressoraMAC",""); //padrão vazio pra deixar o usuario escolher a impressora.
    }

    public static boolean getDobroLargura(Context c) {
        return c.getSharedPreferences("dobroFonte", Context.MODE_PRIVATE).getBoolean("largura", false);
    }

    public static boolean getDobroAltura(Context c) {
        return c.getSharedPreferences("dobroFonte", Context.MODE_PRIVATE).getBoolean("altura", false);
    }

    /**
     * Shares the SIZE_FONT file with the font size; the logo prints unless it has been turned off.
     */
    public static boolean getPRINT_LOGO(Context c){
        return  c.getSharedPreferences("SIZE_FONT", Context.MODE_PRIVATE).getBoolean("LOGO",true);
    }

    public static void setPRINT_LOGO(Context c, boolean show_logo){
        SharedPreferences.Editor editor = c.getSharedPreferences("SIZE_FONT", Context.MODE_PRIVATE).edit();
        editor.putBoolean("LOGO",show_logo);
        editor.apply();
        return;
    }

    /**
     * With try_scan true it returns true without touching the stream. Otherwise it writes a
     * left-align command and returns false only if that write throws.
     */
    private static boolean testConexao(boolean try_scan){
        if(try_scan){
            return true;
        }
        try {
            outputStream.write(PrinterCommands.ESC_ALIGN_LEFT );
            return  true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Prints a header and then one block per game in js, using the doubled-font settings for the
     * game lines. It returns at once when no socket is open.
     */
    public void printJogos(Context c, ArrayList<JogoCompleto> js){
        if (mbtSocket == null) {
            Log.d("#debug", "ponteiro nulo");
            return;
        }
        OutputStream opstream = null;
        try {
            opstream = mbtSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is taken once here and again after the pause below; the second read is what
        // the writes use.
        outputStream = opstream;

        try {
            try {
                // One-second pause on the calling thread, which is the UI thread in both
                // connection paths, before writing.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            outputStream = ImpressaoActivity.mbtSocket.getOutputStream();
            printCustom( "================================",1,1);
            printCustom(MainActivity.config.nome_app ,4,1);
            printCustom("Fone: " + MainActivity.config.telefone ,1,1);
            printCustom( "================================",1,1);
            printCustom( "Jogos do dia" ,1,1);
            SimpleDateFormat data = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
            printCustom( "Impressao: " + data.format(new Date()) ,1,1);

            //tamanho da fonte de acordo com os parametros
            int tamanho = 1;
            boolean dobroAltura = getDobroAltura(c);
            boolean dobroLargura = getDobroLargura(c);

            // Turns the two flags into a size index: both flags give 4, width only gives 3, height
            // only gives 2, and neither gives 1.
            if(dobroAltura && dobroLargura){
                tamanho = 4;
            }else if(!dobroAltura && !dobroLargura){
                tamanho = 1;
            }else if(dobroLargura){//dobroLargura,n dbroAltura
                tamanho = 3;
            }else {//n dobroLargura,dobroAltura
                tamanho = 2;
            }

            for(JogoCompleto item: js){
                printCustom("--------------------------------",1,1);
                printCustom(item.jogo.nome, tamanho , 1);
                // data_final is parsed as "yyyy-MM-dd HH:mm:ss" and printed as "HH:mm". A
                // ParseException ends the loop and skips the feed lines and the flush.
                SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat formatOut = new SimpleDateFormat("HH:mm");
                String dataJogo = formatOut.format(formatIn.parse(item.jogo.data_final));
                printCustom(dataJogo,tamanho, 1);
                printCustom("Casa | Empate | Fora" , tamanho, 1);
                // The three odds are printed on one line, in the same order as the "Casa | Empate
                // | Fora" heading above them.
                printCustom(item.jogo.casa + " | " + item.jogo.empate  + " | " + item.jogo.fora ,tamanho, 1);
            }
            // Three feed lines advance the paper past the last game.
            printNewLine();
            printNewLine();
            printNewLine();
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Prints the ticket from head and body: optional logo, header, one block per bet, totals and
     * prize, code and footers. Nothing is printed when there is no socket or when the ticket is
     * refused below.
     */
    public void printBill(Context c){
        if (mbtSocket == null) {
            Log.d("#debug", "ponteiro nulo");
            return;
        }
        OutputStream opstream = null;
        try {
            opstream = mbtSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = opstream;
        // A head with id_user 25 or status 4 gets a toast and nothing is printed. The stream has
        // already been assigned at this point.
        if(head.id_user == 25  || head.status == 4){
            Toast.makeText(c, "Não é possivel imprimir pre-bilhetes", Toast.LENGTH_LONG).show();
            return;
        }

        try {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    outputStream = ImpressaoActivity.mbtSocket.getOutputStream();
                    //imprimir logo?
                    if(getPRINT_LOGO(c)){
                        // The drawable name is the logo string resource with "60" appended,
                        // resolved at runtime by getIdentifier.
                        int resId = c.getResources().getIdentifier(c.getString(R.string.logo)+"60", "drawable", c.getPackageName());
                        Bitmap img = BitmapFactory.decodeResource(c.getResources(), resId);

                        printPhoto(img);
                    }
                    //cabeçalho
                    printCustom( "================================",1,1);
                    printCustom(MainActivity.config.nome_app ,4,1);
                    printCustom("Fone: " + MainActivity.config.telefone ,1,1);
                    printCustom( "================================",1,1);
                    printCustom("Data: "+ head.dia,1,0);
                    printCustom("Cliente: "+ head.nome_cliente,1,0);
                    printCustom("Cambista: "+head.usuario,1,0);
                    printCustom("================================" , 1,1);
                    printCustom("Suas Selecoes", 2, 1);

                    //tamanho da fonte de acordo com os parametros
                    int tamanho = 1;
                    boolean dobroAltura = getDobroAltura(c);
                    boolean dobroLargura = getDobroLargura(c);

                    if(dobroAltura && dobroLargura){
                        tamanho = 4;
                    }else if(!dobroAltura && !dobroLargura){
                        tamanho = 1;
                    }else if(dobroLargura){//dobroLargura,n dbroAltura
                        tamanho = 3;
                    }else {//n dobroLargura,dobroAltura
                        tamanho = 2;
                    }

                    // Read once before the loop, so all bet lines follow the same setting.
                    Boolean imprimirCampeonatos = getCampeonato(c);
                    for(ItemAposta item: body){
                        printCustom("--------------------------------", 1 , 1);
                        if(imprimirCampeonatos){
                            printCustom(item.campeonato, tamanho, 0);
                        }
                        printCustom(item.vs,tamanho,0);
                        printCustom(item.datahora, tamanho, 0);
                        printCustom("Vencedor: "+item.modalidade ,tamanho, 0);
                        printCustom("Taxa: "+ Utils.formatoMoeda(item.taxa), tamanho, 0);
                    }

                    //dados operacionais
                    printCustom("================================" , 1,1);
                    printCustom("Qtd. Jogos: " +head.qtd ,1,0);
                    printCustom("Total Apostado: " +Utils.formatoMoeda(head.valor),1,0);
                    printCustom("Cotacao total: " +Utils.formatoMoeda(head.cotacao) ,1,0);

                    //Premio Líquido (Premio total sem o percentual do cambista)
                    if(head.bonificacao != 1){
                        printCustom("Premio Liquido: " +head.premio,1,0);
                    }else {
                        // Dividing by 100f keeps the percentage fractional: 10 becomes 0.10, so
                        // the factor is 0.90.
                        double porcentoDecimal = 1 - (head.bonificacao_porcentagem/100f);
                        printCustom("Premio Bruto: " +Utils.formatoMoeda(head.premio) , 1,0);
                        printCustom("Bonificacao Cambista: " +Utils.formatoMoeda(head.premio * (head.bonificacao_porcentagem/100f)) , 1,0);
                        printCustom("Premio Liquido: " +Utils.formatoMoeda(head.premio * porcentoDecimal) , 1,0);
                    }
                    printCustom("================================", 1,1);
                    printCustom("Codigo do bilhete", 1,1);
                    // The ticket code is printed at size 4, the largest mode, and centred.
                    printCustom(String.valueOf(head.id_operacao),4, 1);

                    //rodapé com instruções
                    printCustom("================================", 1, 1);
                    printCustom("Confira seu bilhete", 1,0);
                    printCustom("Premio valido somente com", 1, 0);
                    printCustom("apresentacao do comprovante", 1,0);
                    printCustom("Volte Sempre", 1,1);

                    printCustom("================================", 1, 1);
                    // The "-n-" marker in the configured footers becomes a line break in the
                    // print.
                    printCustom(MainActivity.config.rodape1.replace("-n-","\n"), 1,0);
                    printCustom(MainActivity.config.rodape2.replace("-n-","\n"), 1,0);
                    printCustom(MainActivity.config.rodape3.replace("-n-","\n"), 1,0);

                    printNewLine();
                    printNewLine();
                    printNewLine();
                    outputStream.flush();
            } catch (IOException ex) {
            ex.printStackTrace();

            }
    }

    /**
     * Writes one line: the text without accents, preceded by a mode command and an alignment
     * command. size picks one of five mode byte arrays (0 to 4) and align picks left, centre or
     * right (0 to 2). Any IOException is swallowed.
     */
    private void printCustom(String msg, int size, int align) {
        //Print config "mode"
        try {

            String s = deAccent(msg);
            final byte[] extra = new byte[] { 0x1b, 0x21, 0x00};
            final byte[] small = new byte[] { 0x1b, 0x21, 0x08};
            final byte[] medium = new byte[] { 0x1b, 0x21, 0x10};
            final byte[] big = new byte[] { 0x1b, 0x21, 0x20};
            final byte[] bigger = new byte[] { 0x1b, 0x21, 0x30};
            // extra is written before the switch, so a size outside 0 to 4 leaves that mode in
            // effect.
            outputStream.write(extra);
            switch (size){
                case 0:
                    outputStream.write(extra);
                    break;
                case 1:
                    outputStream.write(small);
                    break;
                case 2:
                    outputStream.write(medium);
                    break;
                case 3:
                    outputStream.write(big);
                    break;
                case 4:
                    outputStream.write(bigger);
                    break;
            }
            // An align value outside 0 to 2 writes no alignment command, so the previous alignment
            // stays.
            switch (align){
                case 0:
                    //left align
                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    break;
                case 1:
                    //center align
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    break;
                case 2:
                    //right align
                    outputStream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    break;
            }
            // The text is encoded with the platform default charset, and a single 0x0A ends the
            // line.
            outputStream.write(s.getBytes());
            outputStream.write(0x0A);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the bitmap with Utils.decodeBitmap, resets the mode, centres it and writes it with
     * a trailing feed line. A null bitmap is only logged.
     */
    public void printPhoto(Bitmap bmp) {
        try {
            if (bmp != null) {
                byte[] command = Utils.decodeBitmap(bmp);
                outputStream.write(new byte[] { 0x1b, 0x21, 0x00});
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                printText(command);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
    }

    /**
     * Centres and prints Utils.UNICODE_TEXT; with try_scan true the alignment bytes go only to
     * outputDebug and not to the stream.
     */
    private void printUnicode(boolean try_scan) {
        if(try_scan == false) {
            try {
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Appends the centre command to outputDebug on both paths, decoded with the default
        // charset.
        outputDebug += new String(PrinterCommands.ESC_ALIGN_CENTER);
        printText(Utils.UNICODE_TEXT);
    }

    private void printNewLine() {
        try {
            outputStream.write(PrinterCommands.FEED_LINE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Static, so it writes to whatever stream the last print call stored. That stream must already
     * be set.
     */
    public static void resetPrint() {
        try {
            outputStream.write(PrinterCommands.ESC_FONT_COLOR_DEFAULT);
            outputStream.write(PrinterCommands.FS_FONT_ALIGN);
            outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
            outputStream.write(PrinterCommands.ESC_CANCEL_BOLD);
            outputStream.write(0x0A);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes raw text with no line ending, unlike printCustom.
     */
    private void printText(String msg) {
        try {
            // Print normal text
            outputStream.write(msg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte version that adds a feed line after the data; printPhoto uses it for image bytes.
     */
    private void printText(byte[] msg) {
        try {
            // Print normal text
            outputStream.write(msg);
            printNewLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads with n spaces only when the joined text is under 31 characters. For "Total" and "10,00"
     * (5 chars each), n = 31 - 5 + 5 = 31.
     */
    private String leftRightAlign(String str1, String str2) {
        String ans = str1 +str2;
        if(ans.length() < 31) {
            int n = (31 - str1.length() + str2.length());
            ans = str1 + new String(new char[n]).replace("\0", " ") + str2;
        }
        return ans;
    }

    /**
     * Returns date and time as unpadded numbers joined by "/" and ":", so hour 9 and minute 5 give
     * "9:5".
     */
    private String[] getDateTime() {
        final Calendar c = Calendar.getInstance();
        String dateTime[] = new String[2];
        dateTime[0] = c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.MONTH) + "/" + c.get(Calendar.YEAR);
        dateTime[1] = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
        return dateTime;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregistered the receiver: found devices are listed again on return.
        registerReceiver(mBTReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    @Override
    protected void onStop() {
        // If initDevicesList failed, the receiver was never registered and unregisterReceiver
        // throws; the catch absorbs that.
        super.onStop();
        try {
            unregisterReceiver(mBTReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Closes the stream before the socket and clears the static socket so isConected
            // reports false afterwards.
            if (mbtSocket != null) {
                outputStream.close();
                mbtSocket.close();
                mbtSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_update) {
            // The refresh action scans again; this clears the list, and its return code is ignored
            // here.
            initDevicesList();
            return true;
        }
        // The home arrow closes the screen and still falls through to the superclass handler.
        if(id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the name and address read at creation time along with the device. getName can return
     * null for devices whose name is unknown.
     */
    private  class DispBluetooth {
        String nome;
        String address;
        BluetoothDevice device;
        public DispBluetooth(BluetoothDevice bt) {
            nome = bt.getName();
            address = bt.getAddress();
            device = bt;
        }
    }

    /**
     * Reads dispositivos directly, so changes show after the ListView is given a new adapter.
     * getItemId returns 0 for every row.
     */
    private class ListaDispositivos extends BaseAdapter {

        @Override
        public int getCount() {
            return dispositivos.size();
        }

        @Override
        public DispBluetooth getItem(int position) {
            return dispositivos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when one is offered and inflates a new row only
            // otherwise.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_bluetooth, parent, false);
            }
            DispBluetooth dispositivo = dispositivos.get(position);

            ((TextView) view.findViewById(R.id.nome)).setText(dispositivo.nome);
            ((TextView) view.findViewById(R.id.address)).setText(dispositivo.address);
            ((TextView) view.findViewById(R.id.sinal)).setText("");
            return view;
        }
    }

    /**
     * On a tap, stops discovery and connects to the tapped device on a worker thread, then prints
     * on the UI thread exactly as quickPrint does. With the switch on, the address is saved before
     * connecting, so it is kept even if the connection fails.
     */
    class DeviceClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isDiscovering())
                    mBluetoothAdapter.cancelDiscovery();
                status.setText("Conectando...");
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The row position is looked up in the current adapter when the thread
                            // runs, so it reads whatever the list holds at that moment.
                            String address = listAdapter.getItem(position).address;
                            if(lembrarImpressoraBool){
                                setImpressoraMAC(getApplicationContext(),address);
                            }

                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                            // The socket is published to the static field before connect(), so
                            // other code can see a socket that is not connected yet.
                            mbtSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            mbtSocket.connect();
                        } catch (IOException eConnectException) {
                            final IOException ex = eConnectException;
                            ex.printStackTrace();
                            ImpressaoActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    status.setText("Desconectado");
                                    Toast.makeText(getApplicationContext(), "Não é possível estabilizar a conexão", Toast.LENGTH_SHORT).show();
                                    Helper.alert(ImpressaoActivity.this,"Erro interno", ex.toString());
                                    mBluetoothAdapter.startDiscovery();
                                }
                            });
                            try {
                                if (mbtSocket != null) {
                                    mbtSocket.close();
                                }
                            } catch (IOException eCloseException) {
                                eCloseException.printStackTrace();
                            }
                            // Clearing the socket here makes the finally block report the failure.
                            mbtSocket = null;
                        }
                        finally {
                            ImpressaoActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mbtSocket != null) {
                                        status.setText("Conectado");
                                        status.setTextColor(Color.parseColor("#388E3C"));
                                        if(imprimir_jogos == false) {
                                            // Like quickPrint, this prints through a new instance
                                            // that shares the static socket.
                                            new ImpressaoActivity().printBill(ImpressaoActivity.this);
                                        }else{
                                            ArrayList<JogoCompleto> js = new ArrayList<>();
                                            Date dt = new Date();
                                            Calendar c = Calendar.getInstance();
                                            SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
                                            try {
                                                dt = date_format.parse(date_format.format(dt));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            Log.w("#DEBUG", " data "+dt.toString());
                                            c.setTime(dt);
                                            // Same day window as in quickPrint: yyyyMMdd numbers
                                            // for today and tomorrow, with games kept when hoje <=
                                            // data < amanha.
                                            long hoje = Long.parseLong(date_format.format(c.getTime()));
                                            c.add(Calendar.DATE, 1);
                                            long amanha = Long.parseLong(date_format.format(c.getTime()));
                                            for(int i = 0; i < MainActivity.jogosVisiveis.size();i++){
                                                if(MainActivity.jogosVisiveis.get(i).data >= hoje && MainActivity.jogosVisiveis.get(i).data < amanha ){
                                                    js.add(MainActivity.jogosVisiveis.get(i));
                                                }
                                            }
                                            new ImpressaoActivity().printJogos(ImpressaoActivity.this, js);
                                        }
                                        ImpressaoActivity.this.finish();
                                    } else {
                                        status.setText("Desconectado");
                                        status.setTextColor(Color.BLACK);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
