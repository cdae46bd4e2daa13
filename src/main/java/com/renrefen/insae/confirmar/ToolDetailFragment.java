/*
 * Shows the detail of one tool or vehicle, chosen by the id and kind passed to newInstance, as a
 * list of fields, the first observation and the document files. onCreate builds the Vehicle and
 * its docs folder. onCreateView wires the adapter and starts loadLocal, which reads the cached
 * database row, fills the list and then always asks the server. A server reply is stored locally;
 * when it carries a newer timestamp and files, a zip is downloaded and unpacked into docsPath.
 * Each server path ends in checkCalibration, which hides the loading view and may flag the
 * calibration as overdue, while the menu and handleResult pass actions to the host and keep or
 * delete the local copy.
 */
package com.renrefen.insae.confirmar;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import com.renrefen.insae.ActionCallback;
import com.renrefen.insae.CallbackHost;
import com.renrefen.insae.R;
import com.renrefen.insae.model.FormField;
import com.renrefen.insae.model.MenuItem;
import com.renrefen.insae.model.Vehicle;
import com.renrefen.insae.storage.DatabaseHelper;
import com.renrefen.insae.storage.DocsStorage;
import com.renrefen.insae.net.ApiCallback;
import com.renrefen.insae.net.ApiClient;
import com.renrefen.insae.net.ProgressCallback;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vista del detalle de la herramienta o vehiculo Muestra sus características y
 * listado de documentos
 */
public class ToolDetailFragment extends Fragment implements CallbackHost {

    /**
     * Tambien incluye vehiculos
     */
    private Vehicle tool;
    /**
     * Receives the percentage reported while the documents zip is downloaded.
     */
    private ProgressBar progressBar;
    private ToolDetailAdapter adapter;
    /**
     * Relative folder for this item's documents, set in onCreate: id 7 with kind 1 gives
     * "docs/2/7", while any other kind gives "docs//7".
     */
    private String docsPath;
    /**
     * Si la calibración ha caducado
     */
    private boolean overdue;
    /**
     * Set through setListener; onCreate calls it right away, and each menu click reaches it.
     */
    private ActionCallback host;
    private RecyclerView recyclerView;
    private View loadingView;
    /**
     * Built once by getMenuItems and returned as the same list afterward.
     */
    private ArrayList<MenuItem> menuItems;

    /**
     * The last entry (type -1, null key) is the title row; fillFields skips it because its key
     * is null and the adapter places the observation just before it. Keys such as "fcb" and
     * "nocb" are read back by checkCalibration.
     */
    private final FormField[] defaultFields = new FormField[]{
            new FormField(0, "nce", "NCE"),
            new FormField(0, "nc", "N. Control"),
            new FormField(0, "ma", "Marca"),
            new FormField(0, "mo", "Modelo"),
            new FormField(0, "ns", "N. Serie"),
            new FormField(1, "nocb", "No aplica calibraci\u00f3n"),
            new FormField(0, "ccb", "Calibradaci\u00f3n de"),
            new FormField(0, "fcb", "Calibrada hasta"),
            new FormField(1, "vf", "Verificada"),
            new FormField(0, "cat", "Categor\u00eda"),
            new FormField(0, "u", "Usuario"), new FormField(0, "ob", "Obra"),
            new FormField(-1, null, null)};

    /**
     * There is no title row here, so setItems places the observation just before the last entry,
     * "kms".
     */
    private final FormField[] vehicleFields = new FormField[]{
            new FormField(0, "matricula", "Matr\u00edcula"),
            new FormField(0, "marca", "Marca"),
            new FormField(0, "modelo", "Modelo"), new FormField(0, "kms", "KMS")};

    /**
     * Opens a local document in another app through a content URI from FileProvider. If no URI can
     * be built, or no app handles the MIME type, nothing happens.
     */
    private void openFile(File fileToOpen) {
        // These permission changes apply to the owner only, since ownerOnly is true.
        fileToOpen.setReadable(true, true);
        fileToOpen.setWritable(true, true);
        fileToOpen.setExecutable(true, true);

        String fileName = fileToOpen.getName();
        Uri tempUri = null;
        try {
            tempUri = FileProvider.getUriForFile(
                    getActivity().getApplicationContext(),
                    "com.renrefen.insae.fileprovider", fileToOpen);
        } catch (Exception ex) {
        }
        if (tempUri != null) {
            // The extension is the text after the last dot, lowercased, so "Report.PDF" gives
            // "pdf"; with no dot, lastIndexOf returns -1 and the whole name is used. The MIME type
            // is null for an unknown extension.
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1)
                    .toLowerCase();
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(mimetype);
            // Get a list of apps that can handle this intent.
            List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Each app able to handle the type is granted read and write access to the URI
            // explicitly, on top of the flags set on the intent.
            for (ResolveInfo resolveInfo : list) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, tempUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The activity is started only when at least one app matched.
            if (list.size() > 0) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(tempUri, mimetype);
                this.startActivity(intent);
            }
        }
    }


    /**
     * Formats each keyed field from tool.data, then hands the list and the first observation
     * from "los" to the adapter on the UI thread. A field whose key is missing keeps whatever it
     * held before.
     */
    private void fillFields(final FormField[] fields) {
        // Filling the fields
        for (int i = 0; i < fields.length; i++) {
            FormField f = fields[i];
            if (f.key != null) {
                try {
                    f.formatValue(getActivity(), tool.data.get(f.key));
                } catch (JSONException e) {
                }
            }
        }

        // Observaciones
        JSONObject firstObservation = null;

        // Only the first element of "los" is shown; an empty or malformed array leaves the
        // observation null, so setItems adds no observation row.
        if (tool.data != null && tool.data.has("los")) {
            try {
                JSONArray observations = tool.data.getJSONArray("los");
                if (observations.length() > 0) {
                    firstObservation = observations.getJSONObject(0);
                }
            } catch (JSONException e) {

            }
        }


        if (recyclerView != null) {
            // Cambio el adapter a un listado de features
            final JSONObject fi = firstObservation;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is checked again on the UI thread because the view may be gone by the
                    // time the Runnable runs.
                    if (recyclerView != null && recyclerView.isAttachedToWindow()) {
                        adapter.setItems(fields, fi);
                    }
                }
            });
        }
    }

    /**
     * The id goes under "h" and the kind under "t"; onCreate reads both back to build the Vehicle.
     */
    public static ToolDetailFragment newInstance(int id, int type) {
        Bundle args = new Bundle();
        args.putInt("h", id);
        args.putInt("t", type);
        ToolDetailFragment f = new ToolDetailFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Unpacks the zip and deletes the temporary file in the background, then lists the files and
     * checks calibration on the main thread.
     */
    private void unzipDocs(final String fileName) {
        // Info from zip file
        AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                DocsStorage.unzip(docsPath, fileName, getActivity());
                // Borrado del temporal si lo hay
                DocsStorage.deleteFile(docsPath + "/" + fileName, getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Object object) {
                // Nothing is shown once the screen was left.
                if (getActivity() == null) return;
                refreshList();
                checkCalibration();
            }
        };
        task.execute(fileName);
    }

    /**
     * Posts {"id": id} to "vehiculos/get" for kind 1, or to "herramientas/get" otherwise, at
     * Thread.MAX_PRIORITY.
     */
    private void loadFromServer() {
        JSONObject postData = new JSONObject();

        try {
            postData.put("id", tool.id);
        } catch (JSONException e1) {
        }

        ApiClient.postJson(getActivity(), tool.kind == 1 ? "vehiculos/get"
                : "herramientas/get", postData, Thread.MAX_PRIORITY, new ApiCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                // Replies that come after the screen was left are dropped.
                if (getActivity() == null) return;
                checkCalibration();
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (getActivity() == null) return;
                // The timestamp from before fromJson is kept so it can be compared with the one
                // tool holds after the reply is applied.
                long lastTime = tool.timestamp;
                Log.e("t", data.toString());
                tool.fromJson(data);
                adapter.onDataChanged();

                fillFields(tool.kind == 1 ? vehicleFields : defaultFields);

                // Si aceptada y hay cambios ¿Recargar?
                saveLocal();
                // Files are downloaded only when the server timestamp moved forward and filesSize
                // is positive; otherwise the local copies are listed.
                if (tool.filesSize > 0 && lastTime < tool.timestamp) {
                    // Depende del tiempo de los ficheros
                    downloadFiles();
                } else {
                    refreshList();
                    checkCalibration();
                }
            }
        });

    }

    /**
     * Requests the files for this id and saves them as "temp.zip" under docsPath, reporting
     * progress to progressBar; on success unzipDocs unpacks that same name.
     */
    private void downloadFiles() {
        JSONObject postData = new JSONObject();

        try {
            postData.put("id", tool.id);
        } catch (JSONException e1) {
        }

        // tool.filesSize is passed through to the download call as given.
        ApiClient.downloadFile(getActivity(),
                tool.kind == 1 ? "vehiculos/files" : "herramientas/files",
                docsPath, "temp.zip", tool.filesSize, postData,
                new ProgressCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure() {
                        if (getActivity() == null) return;
                        checkCalibration();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        unzipDocs("temp.zip");
                    }

                    @Override
                    public void onProgress(int progress) {
                        progressBar.setProgress(progress);
                    }
                });
    }

    private void checkCalibration() {
        // The loading view is hidden first, whether or not a date check follows.
        loadingView.setVisibility(View.INVISIBLE);
        Object dt = adapter.getValue("fcb");
        Object nocb = adapter.getValue("nocb");
        // Calibration applies only when the "nocb" field is present and its display is not "SI"; a
        // missing field counts as not applying, so no check is made.
        boolean applies = (nocb != null && !nocb.toString().equals("SI"));
        if (dt != null && applies) {
            // This cast holds because getValue returns a field's display, which is a String.
            String date = (String) dt;

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                // The value must be in yyyy-MM-dd form. Appending 00:00:01 makes the stored day
                // itself count as past once its first second has gone. Any other format throws
                // ParseException, which is caught, so no alert is shown and overdue stays as it
                // was.
                cal.setTime(sdf.parse(date + " 00:00:01"));

                long diff = cal.getTimeInMillis()
                        - System.currentTimeMillis();

                // A negative difference means the date is already past. overdue is only ever set
                // to true here and is reset only in onCreate, and the menu actions send it as "i".
                if (diff < 0) {
                    overdue = true;
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            getActivity());
                    alertDialog.setMessage(R.string.title_incidencia);
                    alertDialog.setPositiveButton(R.string.aceptar,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {

                                }
                            });
                    alertDialog.show();
                }
            } catch (ParseException e1) {

            }
        }

    }

    /**
     * Reads the cached row for this id and kind in the background and shows it first when there is
     * data. The server is asked afterward in every case.
     */
    private void loadLocal() {
        // Prioridad datos locales
        AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                Cursor c = dbHelper
                        .query("select info,time from herramientas where id="
                                + tool.id + " and t=" + tool.kind
                                + " limit 1;");
                if (c != null) {
                    // With "limit 1" at most one row is read; when there is none, tool keeps what
                    // it was built with.
                    if (c.moveToNext()) {
                        tool.load(c.getString(0), c.getLong(1));
                    }
                    c.close();
                }
                dbHelper.close();
                return null;
            }

            @Override
            protected void onPostExecute(Object res) {
                if (getActivity() == null) return;
                if (tool.data != null) {
                    fillFields(tool.kind == 1 ? vehicleFields
                            : defaultFields);
                    refreshList();
                }
                // This runs even when there is no local data, so a first visit still loads from
                // the server.
                loadFromServer();
            }
        };
        task.execute();
    }

    /**
     * Posts to the UI thread and appends the files currently in docsPath to the adapter.
     */
    private void refreshList() {
        if (recyclerView != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (recyclerView != null && recyclerView.isAttachedToWindow()) {
                        adapter.addFiles(DocsStorage.listFiles(docsPath, getActivity()));
                    }
                }
            });
        }
    }

    private void saveLocal() {
        // Only active items are written back, and only as an update of their existing row.
        if (tool.active) {
            AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    ContentValues values = new ContentValues();
                    values.put("info", tool.data.toString());
                    values.put("time", tool.timestamp);
                    DatabaseHelper dbHelper = new DatabaseHelper(
                            getActivity());
                    dbHelper.update(
                            "herramientas",
                            values,
                            "id=" + tool.id + " AND t="
                                    + tool.kind);
                    dbHelper.close();
                    return null;
                }
            };
            // From Honeycomb on, the thread pool lets this run alongside other AsyncTasks instead
            // of queueing behind them on the serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An item that is not active leaves no local trace: its database row and docs folder are
        // deleted when the fragment is destroyed.
        if (!tool.active) {
            // Borrado de los datos locales
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            dbHelper.execute("delete from herramientas where id=" + tool.id
                    + " and t=" + tool.kind + ";");
            dbHelper.close();
            // Borrado de los docs
            DocsStorage.deleteDirectory(docsPath, getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tool, container, false);

        progressBar = view.findViewById(R.id.progress);

        loadingView = view.findViewById(R.id.pprogress);
        // The loading view stays visible until checkCalibration hides it at the end of a load.
        loadingView.setVisibility(View.VISIBLE);

        // Files adapter
        this.adapter = new ToolDetailAdapter(getActivity(), new ToolDetailAdapter.FileOpenListener() {

            @Override
            public void onFileOpen(File f) {
                // Por defecto, el click, abrir
                openFile(f);
            }
        });

        recyclerView = view.findViewById(R.id.values);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(this.adapter);

        // Local data
        this.loadLocal();

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // overdue starts false for each new instance, and only checkCalibration sets it again.
        overdue = false;
        tool = new Vehicle(getArguments().getInt("h"), getArguments()
                .getInt("t"));
        // The folder depends on both kind and id, so a vehicle and a tool with the same id keep
        // separate documents.
        docsPath = "docs/" + (tool.kind == 1 ? "2" : "") + "/"
                + tool.id;
        // host must already be set through setListener, or this throws.
        host.onItemsChanged(showsMenu(), getMenuItems());
    }

    @Override
    public void setListener(ActionCallback c) {
        host = c;
    }

    public boolean showsMenu() {
        // Always true, so the host always shows this screen's menu.
        return true;
    }

    /**
     * Builds six menu entries once. The first two send CONFIRM with the tool, an "a" of 1 or 0,
     * and an "i" of 1 when overdue. The others send OBSERVATIONS with the tool under "h", then
     * TOOLS, SCAN and CLOCKING with no extras.
     */
    public ArrayList<MenuItem> getMenuItems() {
        if (menuItems == null) {
            this.menuItems = new ArrayList<MenuItem>();
            menuItems.add(new MenuItem(R.drawable.update, R.string.coger,
                    new View.OnClickListener() {

                        @Override
                        public synchronized void onClick(View v) {
                            if (host != null) {
                                Bundle extras = new Bundle();
                                extras.putParcelable("tool", tool);
                                extras.putInt("a", 1);
                                extras.putInt("i", overdue ? 1 : 0);
                                host.onAction(ActionCallback.CONFIRM, extras);
                            }
                        }
                    }));

            menuItems.add(new MenuItem(R.drawable.update, R.string.devolver,
                    new View.OnClickListener() {
                        @Override
                        public synchronized void onClick(View v) {
                            if (host != null) {
                                Bundle extras = new Bundle();
                                extras.putParcelable("tool", tool);
                                extras.putInt("a", 0);
                                extras.putInt("i", overdue ? 1 : 0);
                                host.onAction(ActionCallback.CONFIRM, extras);
                            }
                        }
                    }));

            menuItems.add(new MenuItem(R.drawable.notes,
                    R.string.observaciones, new View.OnClickListener() {

                @Override
                public synchronized void onClick(View v) {
                    if (host != null && tool != null) {
                        Bundle args = new Bundle();
                        args.putParcelable("h", tool);
                        host.onAction(ActionCallback.OBSERVATIONS, args);
                    }
                }
            }));

            menuItems.add(new MenuItem(R.drawable.tools,
                    R.string.herramientas, new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    if (host != null) {
                        host.onAction(ActionCallback.TOOLS, null);
                    }
                }
            }));

            menuItems.add(new MenuItem(R.drawable.qr, R.string.scanear,
                    new View.OnClickListener() {
                        @Override
                        public synchronized void onClick(View v) {
                            if (host != null) {
                                host.onAction(ActionCallback.SCAN, null);
                            }
                        }
                    }));

            menuItems.add(new MenuItem(R.drawable.notes,
                    R.string.fichar, new View.OnClickListener() {

                @Override
                public synchronized void onClick(View v) {
                    if (host != null) {
                        host.onAction(ActionCallback.CLOCKING, null);
                    }
                }

            }));
        }

        return menuItems;
    }

    /**
     * With an "a" of 0, the local row and docs folder are deleted and the host is sent to TOOLS.
     * Any other value marks the item active and inserts a row with the current data, so later
     * saveLocal calls update that row and onDestroy keeps it.
     */
    public void handleResult(Bundle data) {
        if (data.getInt("a") == 0) {
            // Delete data
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            dbHelper.execute("delete from herramientas where id=" + tool.id
                    + " AND t=" + tool.kind + ";");
            dbHelper.close();
            // Delete file
            DocsStorage.deleteDirectory(docsPath, getActivity());
            if (host != null) {
                host.onAction(ActionCallback.TOOLS, null);
            }
        } else {
            tool.active = true;
            ContentValues values = new ContentValues();
            values.put("id", tool.id);
            // Data not loaded yet is kept as "null", which reads back as no data.
            values.put("info", String.valueOf(tool.data));
            values.put("time", tool.timestamp);
            values.put("t", tool.kind);
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            dbHelper.insert("herramientas", values);
            dbHelper.close();
        }
    }
}
