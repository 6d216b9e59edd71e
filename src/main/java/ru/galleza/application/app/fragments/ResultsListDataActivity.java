/*
 * Shows one requisition's analysis results, chosen by the INZ intent extra, as a list under a
 * header of patient details, and lets the user view, send or print its PDF report or open the
 * dynamics screen. onCreate starts MakeQuery, which fetches JSON through HTTPQueries (a token
 * request with the request ID when logged in, a session-id request otherwise). It parses the
 * patient fields, one list item per analysis and a parallel comment list, then fills the header
 * and adapter on the main thread. PDF clicks go through onClickEvent into ShowPDF, SendPDF or
 * PrintPDF; each uses FileOperations to download the report into the app data folder, copy it to
 * external storage and hand the resulting Uri to another activity. The external copy is deleted in
 * onDestroy.
 */
package ru.galleza.application.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.DynamicsListActivity;
import ru.galleza.application.app.activities.PrintDialogActivity;
import ru.galleza.application.app.listitem.Item;
import ru.galleza.application.app.listitem.ListResultsItem;
import ru.galleza.application.app.listitem.TwoTextAA;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.AppData;
import ru.galleza.application.utils.HTTPQueries;
import ru.galleza.application.services.UserDataManager;

/**
 * A BaseActivity subclass that supplies its own layout and status bar tint. Patient fields, inz
 * and arrComments are written by background tasks and read by click handlers and UI callbacks.
 */
@Deprecated
public class ResultsListDataActivity extends BaseActivity {

    /**
     * True only when the user is logged in and the internal PDF file exists.
     * setDownloadedFileStatus recomputes it at start and after each task that got a file.
     */
    private boolean isPDFDownloaded;
    /**
     * The three PDF task handles are kept so that isTaskRunning can refuse to start a second
     * download while one is in progress.
     */
    private ShowPDF showPDF;
    private PrintPDF printPDF;
    private SendPDF sendPDF;
    /**
     * inz comes from the intent; reqId is read only for logged-in users and stays null for guests.
     * toSendDate is filled from sent_datetime and used for the age calculation.
     */
    private String inz, reqId, toSendDate;
    /**
     * Filled by MakeQuery's background step, shown in the header and passed on to the dynamics
     * screen; they stay null until the query finishes. patientName is also part of the file name
     * sent to the download request.
     */
    private String patientName, patientAge, patientSex, patientAddress;
    /**
     * All four buttons live inside the inflated list header, not in the activity layout, so they
     * scroll with the list.
     */
    private ImageButton btnShowPDF, btnSendPDF, btnPrintPDF, btnDynamics;
    View vHeader;
    private ListView lvMain;
    private ProgressBar pbRequest;

    /**
     * Holds this activity so the inner tasks can build toasts and intents.
     */
    private Context context;
    private UserDataManager userManager;
    /**
     * Selects both the request endpoints and the JSON layout that MakeQuery expects; it is read
     * again in onResume.
     */
    boolean isUserLogged;
    String comment;
    /**
     * Parallel to the list items: entry i is the comment text of analysis i, or null when it has
     * none. The header shifts list positions by one.
     */
    ArrayList<String> arrComments;

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_result;
    }

    @Override
    public void onNetworkStateChange(boolean isOnline) {

    }

    /**
     * The argument is used as a color value, not a resource id; onCreate passes getColor(...). The
     * status bar is made translucent and the tint view behind it is painted; the navigation bar is
     * left untinted.
     */
    @Override
    protected void setStatusBarColor(int colorId) {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(false);
        tintManager.setStatusBarTintColor(colorId);
        tintManager.setTintColor(colorId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // фиксируем экран в вертикальной ориентации
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // The orientation is requested before super.onCreate, so the activity starts in
            // portrait instead of rotating after it appears.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        userManager = GallezaApp.getUserDataManager();

        // The Up arrow shown here is handled in onOptionsItemSelected as a back press.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(null);

        context = this;


        // подключение result_header к списку результатов
        lvMain = findViewById(R.id.listView);
        // The header is inflated without a parent and added before any adapter is set, which older
        // ListView versions require. It occupies position 0.
        vHeader = getLayoutInflater().inflate(R.layout.result_header, null);
        lvMain.addHeaderView(vHeader);

        //progressBar
        pbRequest = findViewById(R.id.progressBar);
        // кнопки в заголовке списка

        btnShowPDF = vHeader.findViewById(R.id.imageButtonShowPDF);
        btnSendPDF = vHeader.findViewById(R.id.imageButtonSendPDF);
        btnPrintPDF = vHeader.findViewById(R.id.imageButtonPrintPDF);
        btnDynamics = vHeader.findViewById(R.id.imageButtonDynamics);

        // invisible list while loading
        lvMain.setVisibility(View.GONE);

        // проверка авторизации чтобы включить или выключить кнопку динамики
        isUserLogged = userManager.isLoggedIn();
        // Guests cannot open dynamics, so both the icon and its label are hidden.
        if (!isUserLogged) {
            btnDynamics.setVisibility(View.GONE);
            View txtDynamics = vHeader.findViewById(R.id.txtDynamics);
            txtDynamics.setVisibility(View.GONE);
        }

        // reqId must be read before MakeQuery runs, because the logged-in request URL is built
        // from it.
        inz = getIntent().getStringExtra("INZ");
        if (isUserLogged) {
            reqId = getIntent().getStringExtra("Request ID");
        }
        setTitle("ИНЗ " + inz);
        // The query runs asynchronously, so the list stays GONE and the progress bar stays up
        // until onPostExecute shows the results.
        new MakeQuery().execute();

        // This reads isUserLogged, so it has to come after the login check above.
        setDownloadedFileStatus();
        setButtonHoverImage(btnShowPDF, false);

        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // позиция 0 - заголовок списка, комментариев у него нет
                if (arrComments == null || position < 1) {
                    return;
                }
                // For example, a click on position 3 reads arrComments.get(2), the comment of the
                // third analysis.
                comment = arrComments.get(position - 1);
                if (comment != null) {
                    ShowCommentFragment.newInstance(ResultsListDataActivity.this, comment).show(getSupportFragmentManager(), null);
                }
            }
        });
        setStatusBarColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Updates the login state after the user returns, which changes the endpoint downloadFile
        // will call. reqId is not read again here.
        isUserLogged = userDataManager.isLoggedIn();
    }

    /**
     * Icons and their text labels share each case. A PDF action starts a new task object on every
     * click, because an AsyncTask instance can execute only once. It is skipped while any of the
     * three PDF tasks is running.
     */
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.imageButtonShowPDF:
            case R.id.txtShowPDF:
                if (!isTaskRunning()) {
                    showPDF = new ShowPDF();
                    showPDF.execute();
                }
                break;
            case R.id.imageButtonSendPDF:
            case R.id.txtSendPDF:
                if (!isTaskRunning()) {
                    sendPDF = new SendPDF();
                    sendPDF.execute();
                }
                break;
            case R.id.imageButtonPrintPDF:
            case R.id.txtPrintPDF:
                if (!isTaskRunning()) {
                    printPDF = new PrintPDF();
                    printPDF.execute();
                }
                break;
            case R.id.imageButtonDynamics:
            case R.id.txtDynamics:
                // Dynamics is also blocked during a PDF task. It forwards the identifiers and
                // whatever patient fields MakeQuery has filled so far.
                if (!isTaskRunning()) {
                    setButtonHoverImage(btnDynamics, true);
                    Intent intent = new Intent(context, DynamicsListActivity.class);
                    intent.putExtra("INZ", inz);
                    intent.putExtra("Request ID", reqId);
                    intent.putExtra("Name", patientName);
                    intent.putExtra("Age", patientAge);
                    intent.putExtra("Sex", patientSex);
                    intent.putExtra("Address", patientAddress);
                    startActivity(intent);
                    Analytics.logProfileResultDynamic();
                    setButtonHoverImage(btnDynamics, false);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the external copy is removed; the file in the app data folder stays for the next
        // visit.
        FileOperations fo = new FileOperations();
        fo.deleteTemporaryFile();
    }

    /**
     * Guests are always treated as having no downloaded file, whatever is on disk.
     */
    private void setDownloadedFileStatus() {
        if (isUserLogged) {
            FileOperations files = new FileOperations();
            isPDFDownloaded = files.pdfFileExists();
        } else {
            isPDFDownloaded = false;
        }
    }

    private void setButtonHoverImage(ImageButton imgButton, boolean mode) {
        // mode = true - ожидание ответа (иконка анимация)
        // mode = false - ответ / ошибка

        if (imgButton == btnShowPDF) {
            if (isPDFDownloaded || mode) {
            }
        } else if (imgButton == btnSendPDF || imgButton == btnPrintPDF) {
            if (mode) {
            }
        } else {
            if (!mode) {
            }
        }
    }

    private void enableButtons(boolean state) {
        btnShowPDF.setEnabled(state);
        btnSendPDF.setEnabled(state);
        btnPrintPDF.setEnabled(state);
        btnDynamics.setEnabled(state);
    }

    /**
     * True when any PDF task exists, has status RUNNING and is not cancelled. A task that has
     * never started is null, and a finished one has status FINISHED, so either allows a new start.
     * MakeQuery is not checked.
     */
    private boolean isTaskRunning() {
        return ((showPDF != null) && (showPDF.getStatus() == AsyncTask.Status.RUNNING) && (!showPDF.isCancelled())) ||
                ((sendPDF != null) && (sendPDF.getStatus() == AsyncTask.Status.RUNNING) && (!sendPDF.isCancelled())) ||
                ((printPDF != null) && (printPDF.getStatus() == AsyncTask.Status.RUNNING) && (!printPDF.isCancelled()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Downloads and copies the report in the background, then opens the print screen. The Double
     * result is always null; the outcome travels through the path field.
     */
    private class PrintPDF extends AsyncTask<String, Integer, Double> {
        private Uri path;
        private String fileName;

        @Override
        protected Double doInBackground(String... param) {
            FileOperations files = new FileOperations();
            files.downloadFile();
            path = files.copyFileToExternalStorage();
            // The file name is kept for the print dialog title.
            fileName = files.fileName;

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setButtonHoverImage(btnPrintPDF, true);
            pbRequest.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Double result) {
            super.onPostExecute(result);
            // A null path means the internal file was missing after the download step, for example
            // because a failed download deleted it.
            if (path == null) {
                Toast.makeText(context, R.string.results_not_ready_yet, Toast.LENGTH_SHORT).show();
            } else {
                // The file now exists, so the downloaded flag is refreshed before the button
                // images are reset.
                setDownloadedFileStatus();
                setButtonHoverImage(btnPrintPDF, false);
                setButtonHoverImage(btnShowPDF, false);
                printPDF();
            }
            pbRequest.setVisibility(View.GONE);
        }

        private void printPDF() {

            if (path != null) {
                // For inz "123" the title becomes "analysis_123.pdf" followed by the print suffix
                // string.
                Intent printIntent = new Intent(context, PrintDialogActivity.class);
                printIntent.setDataAndType(path, "application/pdf");
                printIntent.putExtra("title", this.fileName + getString(R.string.print_title_suffix));

                try {
                    startActivity(printIntent);
                    Analytics.logProfilePrintResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same download and copy flow as PrintPDF, ending in a share intent instead of printing.
     */
    private class SendPDF extends AsyncTask<String, Integer, Double> {
        private Uri path;

        @Override
        protected Double doInBackground(String... param) {
            FileOperations files = new FileOperations();
            files.downloadFile();
            path = files.copyFileToExternalStorage();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setButtonHoverImage(btnSendPDF, true);
            pbRequest.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Double result) {
            super.onPostExecute(result);
            if (path == null) {
                Toast.makeText(context, R.string.results_not_ready_yet, Toast.LENGTH_SHORT).show();
            } else {
                setDownloadedFileStatus();
                setButtonHoverImage(btnSendPDF, false);
                setButtonHoverImage(btnShowPDF, false);
                sendPDF();
            }
            pbRequest.setVisibility(View.GONE);
        }

        private void sendPDF() {
            if (path != null) {
                Analytics.logProfileSendResult();
                // The subject is formatted with inz, and the PDF Uri is attached as EXTRA_STREAM.
                // The type is text/plain, so text apps and mail clients can both match.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.send_pdf_extra_subject), inz));
                send.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_pdf_extra_text));
                send.putExtra(Intent.EXTRA_STREAM, path);
                send.setType("text/plain");

                try {
                    startActivity(send);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    try {
                        Intent chooseEmailClient = Intent.createChooser(send, getString(R.string.choose_email_program));
                        startActivity(chooseEmailClient);
                    } catch (ActivityNotFoundException e2) {
                        e2.printStackTrace();
                        Toast.makeText(context, R.string.no_email_program_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Same download and copy flow, ending in an ACTION_VIEW intent that opens the PDF.
     */
    private class ShowPDF extends AsyncTask<String, Integer, Double> {
        private Uri path;

        @Override
        protected Double doInBackground(String... param) {
            FileOperations files = new FileOperations();
            files.downloadFile();
            path = files.copyFileToExternalStorage();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setButtonHoverImage(btnShowPDF, true);
            pbRequest.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Double result) {
            super.onPostExecute(result);
            if (path == null) {
                Toast.makeText(context, R.string.results_not_ready_yet, Toast.LENGTH_SHORT).show();
            } else {
                setDownloadedFileStatus();
                setButtonHoverImage(btnShowPDF, false);
                showPdf();
            }
            pbRequest.setVisibility(View.GONE);
        }

        private void showPdf() {
            if (path != null) {
                Analytics.logProfileDownloadResult();
                Log.i("******** show pdf", path.getPath());
                Intent openPdf = new Intent(Intent.ACTION_VIEW);
                openPdf.setDataAndType(path, "application/pdf");
                // CLEAR_TOP is set on the viewer intent; if no viewer is found, a chooser and then
                // a toast follow, as in SendPDF.
                openPdf.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    startActivity(openPdf);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    try {
                        Intent chooseWayOfOpenPDF = Intent.createChooser(openPdf, getString(R.string.pdf_open_intent_title));
                        startActivity(chooseWayOfOpenPDF);
                    } catch (ActivityNotFoundException e2) {
                        e2.printStackTrace();
                        Toast.makeText(context, R.string.no_pdf_program_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * A new instance is made for each use, and its paths are computed at construction from the
     * current inz and context. Both are set in onCreate before any task can start.
     */
    private class FileOperations {
        protected final String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
        protected final String intFolderName = getPDFPath();
        /**
         * For example, inz "12345" gives "analysis_12345.pdf" for both the internal and the
         * external copy.
         */
        protected final String fileName = "analysis_" + inz + ".pdf";

        public boolean pdfFileExists() {
            File pdf = new File(intFolderName + "/" + fileName);
            return pdf.exists();
        }

        /**
         * Called during field initialisation; the folder is the documents subfolder of the app
         * data directory.
         */
        private String getPDFPath() {
            AppData ad = AppData.getInstance();
            return ad.getAppDataDir(context) + "/documents";
        }

        /**
         * Copies in 1 KB chunks until read returns -1 at end of file.
         */
        private void copyFile(File src, File dst) throws IOException {
            InputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }

        /**
         * Returns the external copy's Uri when it exists after copying, and the internal file's
         * Uri when storage is not mounted or the copy left no file. It returns null only when the
         * internal file is missing.
         */
        private Uri copyFileToExternalStorage() {
            Uri path;
            File src = new File(intFolderName + "/" + fileName);
            if (src.exists()) {
                path = Uri.fromFile(src);
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File newFolder = new File(extStorageDirectory + "/galleza/documents");
                    if (!newFolder.exists()) {
                        // mkdirs creates the whole external folder chain on first use.
                        newFolder.mkdirs();
                    }
                    File dst = new File(newFolder, fileName);
                    try {
                        copyFile(src, dst);
                    } catch (Exception e) {
                        // A toast is shown only when no destination file exists at all; a file
                        // left from an earlier run is still used below.
                        if (!dst.exists()) {
                            showToast(R.string.error_during_file_copy);
                        }
                    }
                    if (dst.exists()) {
                        path = Uri.fromFile(dst);
                    }
                } else {
                    // Any storage state other than MEDIA_MOUNTED keeps the internal Uri and shows
                    // a toast.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        showToast(R.string.couldnt_save_file_into_memory);
                    } else {
                        showToast(R.string.couldnt_save_file_into_memory);
                    }
                }
            } else {
                path = null;
            }
            return path;
        }

        /** The tasks copy in their background step, so the toast is shown on the main thread. */
        private void showToast(final int message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Only the external copy is targeted. If an immediate delete fails, deletion is scheduled
         * for when the VM exits.
         */
        private void deleteTemporaryFile() {
            File pdf = new File(extStorageDirectory + "/galleza/documents", fileName);
            if (pdf.exists()) {
                try {
                    if (!pdf.delete()) {
                        pdf.deleteOnExit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the task's worker thread. The report is fetched again on every call, even when a
         * copy already exists, and it overwrites the internal file.
         */
        private void downloadFile() {
            File folder = new File(intFolderName);
            if (!folder.exists()) {
                // mkdir creates only the last level, so the app data directory itself must already
                // exist.
                folder.mkdir();
            }

            File file = new File(folder, fileName);

            boolean fileSizeIsZero = false;
            if ((file.exists()) && (file.exists()) && (file.length() == 0)) {
                fileSizeIsZero = true;
            }
            // createNewFile does nothing when the file already exists, so this only makes sure a
            // file is present before the stream is opened.
            if ((!file.exists()) || fileSizeIsZero || !isUserLogged) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                InputStream stream;
                // The name passed with the request includes the patient name. Before MakeQuery
                // finishes, patientName is null and appears as "null".
                String extFileName = "analysis_" + inz + "_" + patientName + ".pdf";
                if (isUserLogged) {
                    stream = HTTPQueries.streamGetRequestWithToken("lk2/mobileApi/inzs/" + inz + "/singleDocument?reqId=" + reqId + "&", extFileName);
                } else {
                    stream = HTTPQueries.streamGetRequestWithSessionId("p/file/" + inz + "/__pdfs__?", extFileName);
                }

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                ByteArrayOutputStream bOs = new ByteArrayOutputStream();
                int bufferLength;
                byte[] buffer = new byte[1024];

                // Each chunk goes both to the file and to an in-memory buffer used only for the
                // log line below.
                while ((bufferLength = stream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                    bOs.write(buffer, 0, bufferLength);
                }
                byte[] bytes = bOs.toByteArray();
                bOs.close();
                fileOutputStream.close();
                stream.close();
                // Logs the whole body as text, or NONE when nothing was read.
                Log.i("STREAM_READING", bytes.length == 0 ? "NONE" : new String(bytes));
            } catch (Exception e) {
                e.printStackTrace();
                // A failed download leaves no file behind, so it is not taken as downloaded.
                file.delete();
            }
        }
    }

    /**
     * Fetches and parses the requisition in the background. items is filled on the worker thread
     * and copied into the adapter on the main thread.
     */
    private class MakeQuery extends AsyncTask<String, Integer, Double> {
        /**
         * Set when the response JSON carries an "error" key; it decides between an error toast
         * with an empty header and the patient details.
         */
        private boolean errorOccured;

        List<Item> items = new ArrayList<>();

        @Override
        protected Double doInBackground(String... param) {
            if (isUserLogged) {
                // The response is not returned. It is read back through HTTPQueries' static buffer
                // calls and cleared again in onPostExecute.
                HTTPQueries.sendGetRequestWithToken("lk2/mobileApi/inzs/" + inz + "/?reqId=" + reqId + "&");
            } else {
                HTTPQueries.sendGetRequestWithSessionId("p/requisition.json?ID=" + inz + "&");
            }
            if (!HTTPQueries.isBufferEmpty()) {
                try {
                    Log.i("*********", "ИНЗ = " + inz);
                    JSONObject json = HTTPQueries.getJSONObject();
                    // Long bodies are logged in two calls split at 3000 characters. A
                    // 4500-character body gives one entry of 3000 and one of 1500.
                    if (json.toString().length() >= 3000) {
                        Log.i("**************", json.toString().substring(0, 3000));
                        Log.i("**************", json.toString().substring(3000));
                    } else {
                        Log.i("**************", json.toString());
                    }
                    if (json.has("error")) {
                        Log.i("***********", "json error");
                        errorOccured = true;
                    } else {
                        errorOccured = false;
                        toSendDate = "";

                        JSONObject doc, requisition, patient;
                        // Logged-in responses nest the document under the first element of
                        // "requisitions"; guest responses nest it under data.message. Only that
                        // one document is read.
                        if (isUserLogged) {
                            doc = json.getJSONArray("requisitions").getJSONObject(0).getJSONObject("doc");
                        } else {
                            doc = json.getJSONObject("data").getJSONObject("message");
                        }
                        requisition = doc.getJSONObject("requisition");
                        patient = requisition.getJSONObject("patient");

                        // sent_datetime is required (getString throws when it is absent). Patient
                        // name parts are optional, and optString gives an empty string for them.
                        toSendDate = doc.getString("sent_datetime");
                        patientName = patient.optString("surname") + " " + patient.optString("firstname");

                        // Age
                        patientAge = getAge(patient.optString("birthdate"), toSendDate);

                        // Sex
                        if (patient.optString("sex").equals("M"))
                            patientSex = getString(R.string.male_gender);
                        else if (patient.optString("sex").equals("F"))
                            patientSex = getString(R.string.female_gender);
                        else
                            patientSex = "";

                        // Address
                        patientAddress = requisition.getJSONObject("requnit").optString("address");

                        // Results
                        JSONArray arrJSONSamples = requisition.getJSONObject("reply").getJSONArray("samples");

                        JSONArray arrJSON;

                        // Recreated on each run. Every analysis below adds exactly one item and
                        // one comment entry, which keeps the click positions aligned.
                        arrComments = new ArrayList<>();

                        // перебор проб
                        for (int i = 0; i < arrJSONSamples.length(); i++) {
                            // удобный массив из иследований из каждой пробы
                            arrJSON = arrJSONSamples.getJSONObject(i).getJSONArray("analyses");

                            // перебор всех анализов внутри пробы
                            for (int j = 0; j < arrJSON.length(); j++) {
                                // j-ый анализ
                                json = arrJSON.getJSONObject(j);
                                String strValue, strNorm;
                                // The value and unit are joined with a newline so the unit shows
                                // under the number. resValue marks an out-of-range result.
                                boolean resValue = false;
                                if (json.has("unit"))
                                    strValue = json.getString("value") + "\n" + json.getString("unit");
                                else
                                    strValue = json.getString("value");

                                // Reference text wins over numeric bounds. With both bounds, the
                                // norm is "min-max" and the value is compared numerically. With
                                // one bound, it is "<= max" or ">= min" and never flagged.
                                if (json.has("reftext")) {
                                    strNorm = json.getString("reftext");
                                } else {
                                    if (json.has("refmin") && json.has("refmax")) {

                                        strNorm = json.getString("refmin") + "-" + json.getString("refmax");

                                        try {
                                            // Example: value 5.6 with refmin 3.5 and refmax 5.5
                                            // shows "3.5-5.5" and is flagged because 5.6 > 5.5. A
                                            // non-numeric value such as "negative" throws and is
                                            // left unflagged.
                                            double value = Double.parseDouble(json.getString("value"));
                                            double min = Double.parseDouble(json.getString("refmin"));
                                            double max = Double.parseDouble(json.getString("refmax"));
                                            if ((value < min) || (value > max))
                                                resValue = true;
                                        } catch (NumberFormatException e) {
                                            // значение не числовое - выход за границы нормы не отмечаем
                                        }
                                    } else if (json.has("refmax"))
                                        strNorm = "<= " + json.getString("refmax");
                                    else if (json.has("refmin"))
                                        strNorm = ">= " + json.getString("refmin");
                                    else
                                        strNorm = "";
                                }

                                // The fourth argument tells the item whether it has a comment, and
                                // the fifth whether it is outside the norm.
                                ListResultsItem h = new ListResultsItem(json.getString("ananame"),
                                        strValue, strNorm,
                                        json.has("anacomments"), resValue, ResultsListDataActivity.this);
                                items.add(h);
                                // Only the first comment's text is kept for the dialog.
                                if (json.has("anacomments"))
                                    arrComments.add(json.getJSONArray("anacomments").getJSONObject(0).getString("text"));
                                else
                                    arrComments.add(null);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A JSONException stops parsing at that point. Items and comments added before
                    // it stay, and errorOccured keeps its last value, so onPostExecute still shows
                    // what was collected.
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Double result) {
            super.onPostExecute(result);
            // With an empty buffer only a toast is shown; the list stays hidden and the progress
            // bar stays visible.
            if (HTTPQueries.isBufferEmpty()) {
                Toast.makeText(context, R.string.couldnt_load_data_from_server, Toast.LENGTH_SHORT).show();
            } else {
                if (errorOccured) {
                    Toast.makeText(context, R.string.an_error_occured_try_once_again, Toast.LENGTH_LONG).show();
                    ((TextView) vHeader.findViewById(R.id.txtFIO)).setText("");
                    ((TextView) vHeader.findViewById(R.id.txtAge)).setText("");
                    ((TextView) vHeader.findViewById(R.id.txtSex)).setText("");
                    ((TextView) vHeader.findViewById(R.id.txtOffice)).setText("");
                } else {
                    ((TextView) vHeader.findViewById(R.id.txtFIO)).setText(patientName);
                    ((TextView) vHeader.findViewById(R.id.txtAge)).setText(patientAge);
                    ((TextView) vHeader.findViewById(R.id.txtSex)).setText(patientSex);
                    ((TextView) vHeader.findViewById(R.id.txtOffice)).setText(patientAddress);
                }
                // The buffer is cleared only after the empty check above has been done.
                HTTPQueries.clearBuffer();

                // The adapter receives a copy of items rather than the task's own list.
                TwoTextAA adapter = new TwoTextAA(context, new ArrayList<>(items));
                lvMain.setAdapter(adapter);
                lvMain.setVisibility(View.VISIBLE);
                pbRequest.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pbRequest.setProgress(progress[0]);
        }

        /**
         * Computes full years between birthdate (yyyyMMdd) and the result date (yyyyMMddHHmmss).
         * Birth 19900615 and result 20240614103000 give 2024 - 1990 = 34; the months match and day
         * 14 is before 15, so the result is "33". Both calendars use the default time zone, so the
         * month and day comparison is consistent.
         */
        private String getAge(String birthday, String toSendDate) {
            SimpleDateFormat formatShort = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat formatLong = new SimpleDateFormat("yyyyMMddHHmmss");

            String result = "";
            try {
                Date bDate = formatShort.parse(birthday);
                Date resultDate = formatLong.parse(toSendDate);

                // Берем год из даты результата
                Calendar resD = GregorianCalendar.getInstance();
                resD.setTime(resultDate);
                int resulYear = resD.get(Calendar.YEAR);

                // Берем год из даты рождения
                Calendar birth = GregorianCalendar.getInstance();
                birth.setTime(bDate);
                int birthYear = birth.get(Calendar.YEAR);

                int age = resulYear - birthYear;

                // Уменьшаем возраст на единицу если по месяцу не вышел
                if (resD.get(Calendar.MONTH) < birth.get(Calendar.MONTH)) {
                    age--;
                } else {
                    // Если месяцы совпали, смотрим на день
                    if (resD.get(Calendar.MONTH) == birth.get(Calendar.MONTH))
                        if (resD.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
                            age--;
                        }
                }
                result = "" + age;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
