/*
 * Shows theme rows and native-ad rows from one list and runs the download, unpack and apply steps
 * for a theme. A click applies a theme already unpacked under files/themes_bapp, or else offers a
 * download in a bottom sheet. DownloadFile saves the archive behind a progress dialog, UnzipAsync
 * checks its entries and extracts it into themes_bapp, and onUnZipComplete closes the dialog,
 * deletes the archive and calls setTheme. setTheme has saveBitmap copy the theme's back.png to
 * files/back.png, record it in preferences and rebind all rows. The stages pass work along in the
 * fields localFile, dialog and progNum.
 */
package com.cylelio.urdu.english.keyboard.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.consoliads.mediation.ConsoliAds;
import com.consoliads.mediation.nativeads.CANativeAdView;
import com.consoliads.mediation.nativeads.ConsoliAdsNativeListener;
import com.consoliads.mediation.nativeads.MediatedNativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cylelio.urdu.english.keyboard.R;
import com.cylelio.urdu.english.keyboard.models.ThemeItem;
import com.cylelio.urdu.english.keyboard.utils.AdsHandling;
import com.cylelio.urdu.english.keyboard.utils.Config;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType gives AD_ITEM_LAYOUT to any element that is not a ThemeItem, and
     * onBindViewHolder casts such an element to MediatedNativeAd.
     */
    private static final int THEME_ITEM_LAYOUT = 1;
    private static final int AD_ITEM_LAYOUT = 2;

    /**
     * This is the caller's list itself, not a copy. Its positions are the adapter positions used
     * by clicks and by getItemViewType.
     */
    ArrayList<Object> themeItems;

    /**
     * Set in DownloadFile.doInBackground, read as the archive path by UnzipAsync, and deleted in
     * onUnZipComplete.
     */
    private File localFile;
    /**
     * The non-cancelable progress dialog from DownloadFile.onPreExecute. onUnZipComplete dismisses
     * it whether the download and unzip succeeded or failed.
     */
    private AlertDialog dialog;
    TextView progNum;
    Context context;
    OnThemeDownloaded onThemeDownloaded;
    int positionDownload;


    public ThemeAdapter(ArrayList<Object> themeItems) {
        this.themeItems = themeItems;

    }

    public void setOnThemeDownloaded(OnThemeDownloaded onThemeDownloaded) {
        this.onThemeDownloaded = onThemeDownloaded;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView themeImageBg;
        TextView themeTitle;
        Button downloadBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            // This holder is never handed back to the recycle pool, so rows scrolled away are
            // discarded and new ones are inflated later.
            setIsRecyclable(false);
            themeImageBg = itemView.findViewById(R.id.theme_thumb_img);
            themeTitle = itemView.findViewById(R.id.theme_name);
            downloadBtn = itemView.findViewById(R.id.downloadBtn);

        }

        public void onBind(ThemeItem themeItem) {
            // The thumbnail URL is the base URL with the item's relative thumb path appended; the
            // apply drawable shows until the image loads.
            Glide.with(context).asBitmap().load(Config.baseUrl() + themeItem.getThemeThumb()).placeholder(R.drawable.apply).into(themeImageBg);
            // If this folder exists, the theme was unpacked earlier and can be applied without
            // downloading.
            File file = new File(context.getFilesDir().getAbsolutePath() + "/themes_bapp/" + themeItem.getThemeFolderName());
            if (file.exists()) {
                downloadBtn.setText(R.string.apply_theme);
                downloadBtn.setEnabled(true);

            } else {
                downloadBtn.setText(R.string.download);
            }
            // This check runs after the exists check and overrides it: a theme that is present and
            // currently applied shows Applied and is disabled, and every other row is enabled.
            if (Config.getThemeApplied(context).equals(themeItem.getThemeFolderName())) {
                downloadBtn.setText(R.string.applied);
                downloadBtn.setEnabled(false);
            } else {
                downloadBtn.setEnabled(true);
            }

            downloadBtn.setOnClickListener(v -> {
                // file.exists is checked again at click time, so a folder created since binding
                // leads to applying instead of a new download.
                if (file.exists()) {


                    // getAdapterPosition is NO_POSITION while the data set is changing, and the
                    // instanceof test keeps an ad slot from being treated as a theme.
                    positionDownload = getAdapterPosition();
                    if (positionDownload != RecyclerView.NO_POSITION && themeItems.get(positionDownload) instanceof ThemeItem) {

                        setTheme(themeItem);


                        downloadBtn.setText(R.string.applied);

                    }
                    // Rebinding every row moves the Applied label off the theme that held it
                    // before.
                    notifyDataSetChanged();

                } else {
                    showDownloadDialog(themeItem, getAdapterPosition());

                }
            });
            themeTitle.setText(themeItem.getThemeName());


        }
    }

    public class NativeAdLayoutViewHolder extends RecyclerView.ViewHolder {
        public CANativeAdView nativeAdLayout;

        public NativeAdLayoutViewHolder(View view) {
            super(view);
            nativeAdLayout = view.findViewById(R.id.native_ad_frame);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Context is captured from the parent on every create. Binding, dialogs and downloads all
        // rely on it, and the cast in DownloadFile.onPreExecute requires it to be an Activity.
        context = parent.getContext();
        // Ad rows and theme rows use different layouts and holder classes, and the casts in
        // onBindViewHolder match them up again.
        if (viewType == AD_ITEM_LAYOUT) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_ad_layout, parent, false);
            return new NativeAdLayoutViewHolder(view);
        }
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_theme_online, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case AD_ITEM_LAYOUT: {
                // The cast relies on getItemViewType, which gives AD_ITEM_LAYOUT to every element
                // that is not a ThemeItem.
                MediatedNativeAd mediatedNativeAd = (MediatedNativeAd) themeItems.get(position);
                NativeAdLayoutViewHolder nativeAdHolder = (NativeAdLayoutViewHolder) holder;
                AdsHandling.getInstance().inflateNativeAd(context, mediatedNativeAd, nativeAdHolder.nativeAdLayout);
            }
            break;
            case THEME_ITEM_LAYOUT: {
                ThemeItem themeItem = (ThemeItem) themeItems.get(position);
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.onBind(themeItem);
            }
            break;
        }


    }

    @Override
    public long getItemId(int position) {
        return themeItems.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        Object mRecyclerViewItem = themeItems.get(position);
        if (mRecyclerViewItem instanceof ThemeItem) {
            return THEME_ITEM_LAYOUT;
        } else {
            return AD_ITEM_LAYOUT;
        }
    }

    @Override
    public int getItemCount() {

        // A null list yields zero rows instead of an exception.
        return themeItems != null ? themeItems.size() : 0;
    }

    /**
     * Replaces the list reference without copying it and rebinds all rows.
     */
    public void setData(ArrayList<Object> themeItems) {
        this.themeItems = themeItems;
        notifyDataSetChanged();
    }

    private void showDownloadDialog(ThemeItem themeItem, int position) {

        // A new bottom sheet is built on each click, showing the theme's thumbnail and a banner
        // ad. Its button starts the download and closes the sheet at once, and progress then moves
        // to DownloadFile's own dialog.
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.BottomSheetDialog);
        View sheetView = LayoutInflater.from(context).inflate(R.layout.download_bottom_sheet_dialog_layout, null, false);
        Glide.with(context).asBitmap().load(Config.baseUrl() + themeItem.getThemeThumb()).into((ImageView) sheetView.findViewById(R.id.thumb_img));
        AdsHandling.getInstance().loadBannerAd(context, sheetView.findViewById(R.id.ad_container));
        Button download_btn = sheetView.findViewById(R.id.download_btn);
        download_btn.setOnClickListener(view -> {
            download(themeItem, position);
            dialog.dismiss();
        });
        dialog.setContentView(sheetView);
        dialog.show();
    }

    private void download(ThemeItem themeItem, int position) {
        // Without network nothing starts and nothing is shown.
        if (Config.hasNetwork(context)) {
            positionDownload = position;
            // The first argument is the full download URL; the second is the relative theme URL,
            // reused as the file name under the files directory.
            new DownloadFile(themeItem).execute(Config.baseUrl() + themeItem.getThemeUrl(), themeItem.getThemeUrl());
        }
    }

    @SuppressLint("StaticFieldLeak")
    class DownloadFile extends AsyncTask<String, String, String> {
        ThemeItem themeItem;

        public DownloadFile(ThemeItem themeItem) {
            this.themeItem = themeItem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("TAGG_DOWNLOAD", "Downloading start");

            // The dialog holds a loading view and a native-ad frame. When an ad loads, the loading
            // view is hidden so the ad shows while the progress text keeps updating.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.loading_layout, null);
            LinearLayout loadingLayout = view.findViewById(R.id.loading_view);
            CANativeAdView nativeAdLayout = view.findViewById(R.id.native_ad_frame);
            ConsoliAds.Instance().loadNativeAd((Activity) context, new ConsoliAdsNativeListener() {
                @Override
                public void onNativeAdLoaded(MediatedNativeAd mediatedNativeAd) {
                    AdsHandling.getInstance().inflateNativeAd(context, mediatedNativeAd, nativeAdLayout);
                    loadingLayout.setVisibility(View.GONE);
                }

                @Override
                public void onNativeAdLoadFailed() {
                    super.onNativeAdLoadFailed();
                }
            });

            progNum = view.findViewById(R.id.progTV);
            builder.setView(view);
            dialog = builder.create();
            // Neither the back key nor an outside tap closes the dialog, so it stays open until
            // onUnZipComplete dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {

                URL url = new URL(f_url[0]);
                // This connection only supplies the content length, which is -1 when the server
                // sends none. The body is read over a second connection opened by url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                File temp = new File(context.getFilesDir().getAbsolutePath());
                if (!temp.exists()) {
                    temp.mkdirs();
                }

                // The target is the relative theme URL resolved under the files directory.
                // isInsideFolder rejects a name such as ../x.zip that would resolve outside it,
                // and the catch below turns that into the failure message.
                File target = new File(temp.getAbsolutePath() + "/" + f_url[1]);
                if (!isInsideFolder(temp, target)) {
                    throw new IOException("Invalid file name: " + f_url[1]);
                }
                localFile = target;
                if (!localFile.exists()) {
                    localFile.createNewFile();
                }
                OutputStream output = new FileOutputStream(localFile.getAbsolutePath());
                byte data[] = new byte[1024];

                long total = 0;

                // Progress is total * 100 / length in whole percent; for example, 512 of 2048
                // bytes gives 25. With an unknown length no progress is published and the text
                // stays unchanged.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including the path check above, returns this message, which
                // onPostExecute treats as not downloaded.
                return "Something went wrong";
            }
            // onPostExecute recognises success only by the "Downloaded at: " prefix, so the two
            // strings must stay in step.
            return "Downloaded at: " + String.valueOf(localFile);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("TAGG_DOWNLOAD", progress[0]);

            // This runs on the main thread, so it may update the dialog's TextView.
            progNum.setText(progress[0] + " %");
        }

        @Override
        protected void onPostExecute(String message) {
            // Only a finished download is unpacked. A failed one closes the dialog and applies
            // nothing.
            if (message.startsWith("Downloaded at: ")) {
                decompressZip(themeItem);
            } else {
                onUnZipComplete(themeItem, false);
            }
        }
    }

    private void decompressZip(ThemeItem themeItem) {
        new UnzipAsync(themeItem).execute();
    }

    /**
     * Both paths are made canonical, which resolves .. and links, before they are compared. The
     * added separator keeps out a sibling with a common prefix: with base /data/files,
     * /data/files/a.zip passes but /data/files2/a.zip fails.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Reads only the entry names and throws on the first one that would land outside destDir, e.g.
     * ../../x. Try-with-resources closes the zip file either way.
     */
    private static void checkZipEntries(String zipFilepath, File destDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFilepath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (!isInsideFolder(destDir, new File(destDir, name))) {
                    throw new IOException("Invalid zip entry: " + name);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class UnzipAsync extends AsyncTask<Void, Void, Boolean> {
        private ThemeItem themeItem;

        public UnzipAsync(ThemeItem themeItem) {
            this.themeItem = themeItem;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                String zipFilepath = localFile.getAbsolutePath();
                String destFolderPath = context.getFilesDir().getAbsolutePath() + "/themes_bapp/";
                File desDirFile = new File(destFolderPath);
                // File.delete removes a directory only when it is empty, so themes unpacked
                // earlier normally survive; mkdirs then makes sure the folder exists.
                if (desDirFile.exists()) {
                    desDirFile.delete();
                    desDirFile.mkdirs();
                } else {
                    desDirFile.mkdirs();
                }
                // Validation must come before unzip. Any exception here skips extraction, and
                // onPostExecute then applies nothing.
                checkZipEntries(zipFilepath, desDirFile);
                // For setTheme to find the image, the archive must hold back.png under a folder
                // with the name that getThemeFolderName returns.
                ZipArchive.unzip(zipFilepath, destFolderPath, "");


            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean unzipped) {
            super.onPostExecute(unzipped);
            onUnZipComplete(themeItem, unzipped);
        }
    }

    /**
     * Closes the progress dialog and deletes the archive. Cleanup failures are logged. The theme
     * is then applied only if it was downloaded and unpacked; otherwise the failure is shown.
     */
    private void onUnZipComplete(ThemeItem themeItem, boolean unzipped) {
        try {
            if (dialog != null)
                dialog.dismiss();
            if (localFile != null)
                localFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!unzipped) {
            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            return;
        }
        setTheme(themeItem);
        AdsHandling.getInstance().showInterstitial(context);
    }

    private void setTheme(ThemeItem themeItem) {
        // The background is back.png inside the theme's folder. If that file is missing or cannot
        // be decoded, decodeFile returns null and saveBitmap takes its no-bitmap branch.
        File themeBg = new File(context.getFilesDir().getAbsolutePath() + "/themes_bapp/" + themeItem.getThemeFolderName() + "/back.png");
        Bitmap backBitmap = BitmapFactory.decodeFile(themeBg.getAbsolutePath());
        // Every applied theme overwrites the same files/back.png, which the custom_theme
        // preference points to.
        saveBitmap(backBitmap, context.getFilesDir().getAbsolutePath() + File.separatorChar + "back.png", themeItem);

    }

    /**
     * Writes the bitmap as lossless PNG (quality 100 is ignored for PNG), records the path and
     * the applied folder name, then rebinds all rows. Without a bitmap the file at path is left
     * alone; then, as on an IOException, custom_theme is reset to "" and theme_saved to false.
     */
    public void saveBitmap(Bitmap bitmap, String path, ThemeItem themeItem) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A null resource is allowed in try-with-resources and is simply not closed, so this one
        // block covers both cases.
        try (FileOutputStream out = bitmap != null ? new FileOutputStream(path) : null) {
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                Toast.makeText(context, "Changed", Toast.LENGTH_SHORT).show();
                sp.edit().putString("custom_theme", path).putBoolean("theme_saved", true).apply();
                // onBind compares each row's folder name against this value to decide which row
                // shows Applied.
                Config.setThemeApplied(context, themeItem.getThemeFolderName());
            } else {
                sp.edit().putString("custom_theme", "").putBoolean("theme_saved", false).apply();
            }
            notifyDataSetChanged();

        } catch (IOException e) {
            e.printStackTrace();
            sp.edit().putString("custom_theme", "").putBoolean("theme_saved", false).apply();
        }
    }

    public interface OnThemeDownloaded {
        void onThemeDownloadComplete(ThemeItem themeItem);
    }
}
