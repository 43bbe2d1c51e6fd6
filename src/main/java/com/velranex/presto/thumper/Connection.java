/*
 * Checks that the device can reach a network before networked work, and prompts the user when it
 * cannot. testConnetion first checks the INTERNET permission through checkInternetPermitions,
 * asking for it if missing. It then calls checkConnection, which scans every network for a
 * CONNECTED state. With no connection it shows a retry dialog and returns false, so a caller gets
 * true only when both checks pass at the moment of the call.
 */
package com.velranex.presto.thumper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Connection {
    /**
     * Each Connection keeps its own context, which goes with it.
     */
    Context contexto;

    public Connection(Context contextoAplicacion){
        contexto = contextoAplicacion;
    }

    /**
     * Looks only at the active network, and returns false when there is none or it is not yet
     * connected.
     */
    private boolean redAvaliable(){
        boolean isAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
        contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            isAvailable = true;
        return isAvailable;
    }

    /**
     * Returns false when the permission is not granted and asks for it; the context must then be
     * an Activity, or the cast throws ClassCastException. The grant arrives later and is never
     * seen by this call.
     */
    private boolean checkInternetPermitions(){
        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.INTERNET)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) contexto, new String[]{Manifest.permission.INTERNET}, 0);
            return false;
        }else
            return true ;
    }

    public boolean checkConnection(){
        ConnectivityManager conMgr = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvalible= false;
        // Any network in the CONNECTED state counts, not only the active one; an empty array gives
        // false.
        NetworkInfo[] info = conMgr.getAllNetworkInfo();
        for (int i=0;i<info.length;i++){
            if (info[i].getState()==NetworkInfo.State.CONNECTED)
                isAvalible=true;
        }

        return isAvalible;
    }

    /**
     * Returns false at once while the dialog stays open; a result from a retry reaches no caller.
     */
    public boolean testConnetion() {
        boolean isConnection = false;
        if (checkInternetPermitions()) {
            if (!checkConnection()) {
                AlertDialog.Builder dialogoSinConexion = new AlertDialog.Builder(contexto);
                dialogoSinConexion.setTitle(contexto.getResources().getString(R.string.sinConexion));
                dialogoSinConexion.setMessage(contexto.getResources().getString(R.string.lblsinConexion));
                dialogoSinConexion.setPositiveButton(contexto.getResources().getString(R.string.reintenar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                             // Each retry runs both checks again and may show another dialog.
                             testConnetion();
                    }
                });
                dialogoSinConexion.setIcon(R.mipmap.ic_launcher);
                dialogoSinConexion.setCancelable(true);
                dialogoSinConexion.show();
            } else {
                isConnection = true;
            }
        }else {
            Toast.makeText(contexto.getApplicationContext(),contexto.getResources().getString(R.string.dont_internet_permi),Toast.LENGTH_LONG).show();
        } return isConnection;
    }
}
