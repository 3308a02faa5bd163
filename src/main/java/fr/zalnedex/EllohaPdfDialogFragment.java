/*
 * Shows a PDF fetched from a URL inside a dialog, one page per swipe, with floating print and
 * close buttons. The static show entry point adds the fragment, and onCreateDialog builds every
 * view in code before starting loadPdfFromUrl. On a single background thread that method downloads
 * the file into the cache directory and opens a PdfRenderer on it, then posts back to the UI
 * thread to attach the pager adapter, set the page label and enable printing. pdfFile, renderer
 * and pfd are shared between the worker and the UI thread, and they are released in onDestroyView
 * or in the late callback if the dialog was already gone. Printing streams the cached file's bytes
 * to the print framework unchanged.
 */
package fr.zalnedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EllohaPdfDialogFragment extends DialogFragment {

    /**
     * Bundle key under which show stores the URL; onCreateDialog reads it back.
     */
    private static final String ARG_URL = "arg_url";

    private ViewPager2 pager;
    private TextView pageLabel;
    private ProgressBar progress;
    private ImageView printButton;

    /**
     * A single worker thread runs the download and renderer opening in order; onDestroyView shuts
     * it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Written on the worker thread once the download finishes, then read by printing and deleted
     * on teardown, so it stays null until a download succeeds.
     */
    private File pdfFile;

    /**
     * The renderer reads through pfd, so the two are opened and closed together in openRenderer
     * and closeRenderer.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor pfd;

    /**
     * The transaction is committed allowing state loss, so calling this after the activity saved
     * its state does not throw.
     */
    public static void show(Activity activity, String url) {
        // The support fragment manager only exists on a FragmentActivity; any other activity makes
        // the call do nothing.
        if (!(activity instanceof FragmentActivity)) return;
        EllohaPdfDialogFragment dialog = new EllohaPdfDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        dialog.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .add(dialog, "EllohaPdfDialog")
                .commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A FrameLayout root lets the two buttons float over the top-right corner of the vertical
        // content column.
        FrameLayout root = new FrameLayout(requireContext());

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        root.addView(content);

        // Boutons flottants
        ImageView closeButton = new ImageView(requireContext());
        int btnSize = dp(45);
        int btnMargin = dp(15);
        int gap = dp(10);

        // Bouton imprimer
        printButton = new ImageView(requireContext());
        FrameLayout.LayoutParams printParams = new FrameLayout.LayoutParams(btnSize, btnSize);
        printParams.gravity = Gravity.TOP | Gravity.END;
        printParams.topMargin = btnMargin;
        // The print button sits just left of the close button: with a 15 dp margin, a 45 dp button
        // and a 10 dp gap, its right margin is 70 dp.
        printParams.rightMargin = btnMargin + btnSize + gap;
        printButton.setLayoutParams(printParams);
        printButton.setImageResource(R.drawable.ic_menu_print);
        printButton.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setCornerRadius(dp(6));
        // The alpha byte 0x1A is 26 of 255, so the background tint is about 10% opaque.
        pbg.setColor(0x1A1A75FF);
        printButton.setBackground(pbg);
        printButton.setColorFilter(0xFF1F70FF);
        // Kept disabled and dimmed until the renderer has opened the file; the success callback
        // enables it and the failure callback leaves it off.
        printButton.setEnabled(false);
        printButton.setAlpha(0.4f);
        printButton.setOnClickListener(v -> printCurrentPdf());
        root.addView(printButton);

        // Bouton fermer
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(btnSize, btnSize);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = btnMargin;
        closeParams.rightMargin = btnMargin;
        closeParams.bottomMargin = btnMargin;
        closeButton.setLayoutParams(closeParams);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setCornerRadius(dp(6));
        cbg.setColor(0x1A1A75FF);
        closeButton.setBackground(cbg);
        closeButton.setColorFilter(0xFF1F70FF);
        // Dismissing removes the view, so onDestroyView runs and releases the renderer and the
        // cached file.
        closeButton.setOnClickListener(v -> dismissAllowingStateLoss());
        root.addView(closeButton);

        // "Page 1 / N"
        pageLabel = new TextView(requireContext());
        // These paddings are raw pixels, not passed through dp, so their on-screen size varies
        // with screen density.
        pageLabel.setPadding(24, 24, 24, 40);
        pageLabel.setTextSize(10f);
        content.addView(pageLabel);

        // Pager
        pager = new ViewPager2(requireContext());
        // A height of 0 with weight 1 gives the pager all the vertical space the label and spinner
        // leave over.
        pager.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        content.addView(pager);

        // Spinner
        progress = new ProgressBar(requireContext());
        LinearLayout.LayoutParams pparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The spinner is centred below the pager; showLoading toggles it against the pager and
        // label.
        pparams.gravity = Gravity.CENTER;
        pparams.topMargin = dp(15);
        pparams.bottomMargin = dp(15);
        progress.setLayoutParams(pparams);
        content.addView(progress);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(root)
                .create();
        dialog.setCanceledOnTouchOutside(true);

        // With no URL, nothing is loaded and the print button stays disabled.
        String url = (getArguments() != null)
                ? getArguments().getString(ARG_URL) : null;
        if (url != null) {
            // Loading starts only after every view exists, because showLoading and the callbacks
            // touch pager, pageLabel and progress.
            loadPdfFromUrl(url);
        }

        return dialog;
    }

    private int dp(int v) {
        // Converts dp to pixels by multiplying by the screen density and truncating: at density
        // 1.5, dp(15) is 22.5, stored as 22.
        return (int) (v * requireContext().getResources().getDisplayMetrics().density);
    }

    // ----------------------------------------------------
    // Chargement du PDF
    // ----------------------------------------------------
    private void loadPdfFromUrl(String pdfUrl) {

        showLoading(true);
        // Taken now, while attached: the dialog may be closed before the download ends, and
        // requireActivity would then throw on the executor thread.
        Activity activity = requireActivity();

        executor.execute(() -> {
            try {
                // Both calls run off the UI thread; any failure, including a non-2xx HTTP status
                // or a file that is not a PDF, jumps to the catch below.
                pdfFile = downloadToCache(pdfUrl);
                openRenderer(pdfFile);

                // Read on the worker and captured, so the label callbacks below use a fixed total.
                int pageCount = renderer.getPageCount();

                activity.runOnUiThread(() -> {
                    // Closed meanwhile: onDestroyView has already run, so what was opened since is
                    // released here.
                    if (!isAdded()) { closeRenderer(); pdfFile.delete(); return; }
                    // The adapter shares the fragment's renderer, and pages are rendered on the UI
                    // thread as they are bound.
                    pager.setAdapter(new PdfPagerAdapter(renderer));
                    updateLabel(1, pageCount);

                    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageSelected(int position) {
                            // ViewPager2 positions start at 0, so the first page shows as "Page
                            // 1".
                            updateLabel(position + 1, pageCount);
                        }
                    });

                    showLoading(false);
                    if (printButton != null) {
                        printButton.setEnabled(true);
                        printButton.setAlpha(1f);
                    }
                });

            } catch (Exception e) {
                // Failures are shown on the UI thread because Toast and the views need it.
                activity.runOnUiThread(() -> {
                    // Closed meanwhile: nothing is left to show the failure on.
                    if (!isAdded()) return;
                    showLoading(false);
                    if (printButton != null) {
                        printButton.setEnabled(false);
                        printButton.setAlpha(0.4f);
                    }
                    Toast.makeText(requireContext(), "Impossible d'ouvrir le PDF", Toast.LENGTH_SHORT).show();
                    // A failed load closes the dialog instead of leaving an empty pager.
                    dismissAllowingStateLoss();
                });
            }
        });
    }
    // ----------------------------------------------------
    // UI helpers
    // ----------------------------------------------------
    private void updateLabel(int current, int total) {
        // For the third of ten pages this shows "Page 3 / 10".
        pageLabel.setText("Page " + current + " / " + total);
    }

    private void showLoading(boolean show) {
        // The spinner and the page content are never shown together: one is visible while the
        // other is gone.
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        pager.setVisibility(show ? View.GONE : View.VISIBLE);
        pageLabel.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // ----------------------------------------------------
    // PRINT
    // ----------------------------------------------------
    private void printCurrentPdf() {
        try {
            // pdfFile is null until the download completes and is deleted on teardown, so both
            // cases are checked before printing.
            if (pdfFile == null || !pdfFile.exists()) {
                Toast.makeText(requireContext(), "PDF non disponible", Toast.LENGTH_SHORT).show();
                return;
            }

            PrintManager printManager = (PrintManager) requireContext()
                    .getSystemService(Context.PRINT_SERVICE);

            // getSystemService can return null, and that case is reported instead of crashing.
            if (printManager == null) {
                Toast.makeText(requireContext(), "Impression indisponible", Toast.LENGTH_SHORT).show();
                return;
            }

            String jobName = pdfFile.getName();
            PrintDocumentAdapter adapter = new PdfFilePrintDocumentAdapter(pdfFile);
            // Default attributes; the user picks the printer, paper and pages in the system print
            // dialog.
            PrintAttributes attrs = new PrintAttributes.Builder().build();

            // Ouvre la boîte d'impression Android
            printManager.print(jobName, adapter, attrs);

        } catch (Exception e) {
            Toast.makeText(requireContext(), "Erreur lors de l'impression", Toast.LENGTH_SHORT).show();
        }
    }

    /** Adapter d'impression qui imprime un fichier PDF local via Android Printing */
    private class PdfFilePrintDocumentAdapter extends PrintDocumentAdapter {

        /**
         * The local PDF that onWrite copies byte for byte.
         */
        private final File file;

        PdfFilePrintDocumentAdapter(File f) {
            this.file = f;
        }

        @Override
        public void onLayout(
                PrintAttributes oldAttributes,
                PrintAttributes newAttributes,
                CancellationSignal cancellationSignal,
                LayoutResultCallback callback,
                Bundle extras) {

            // The framework may cancel a layout pass, and it must then get onLayoutCancelled
            // instead of a result.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // Only a name and a document content type are given; no page count is set.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build();

            // Reports the layout as changed on every pass, so the framework asks for a fresh write
            // after each one.
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(
                PageRange[] pages,
                ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal,
                WriteResultCallback callback) {

            // The requested page ranges are not used: the whole file is copied, and ALL_PAGES is
            // reported below.
            try (
                    FileInputStream in = new FileInputStream(file);
                    OutputStream out = new FileOutputStream(destination.getFileDescriptor())
            ) {
                byte[] buf = new byte[16 * 1024];
                int read;
                // read returns -1 only at end of stream, so the loop ends there and a 0-byte read
                // writes nothing.
                while ((read = in.read(buf)) >= 0) {
                    // Cancellation is checked once per 16 KiB chunk, so a cancelled job stops
                    // within one buffer.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    out.write(buf, 0, read);
                }

                // A cancel that arrives after the last chunk is still honoured before the write is
                // reported done.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }

                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (Exception e) {
                // Any I/O error is passed to the framework as a failed write with the exception
                // message.
                callback.onWriteFailed(e.getMessage());
            }
        }
    }

    // ----------------------------------------------------
    // PDF -> render
    // ----------------------------------------------------
    private File downloadToCache(String pdfUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(pdfUrl).openConnection();
        conn.setInstanceFollowRedirects(true);
        // The connection gives up after 15 s without connecting or 30 s without data, which
        // reaches the loader's catch as an exception.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.connect();

        int code = conn.getResponseCode();
        // Anything outside 200-299 is rejected: a 404 throws "HTTP 404" after closing the
        // connection.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new RuntimeException("HTTP " + code);
        }

        // The current time in milliseconds gives each download its own name in the app cache
        // directory.
        File outFile = new File(requireContext().getCacheDir(), "elloha_tmp_" + System.currentTimeMillis() + ".pdf");

        try (
                InputStream in = new BufferedInputStream(conn.getInputStream());
                FileOutputStream out = new FileOutputStream(outFile)
        ) {
            // Copies in 16 KiB chunks until read returns no more bytes.
            byte[] buf = new byte[16 * 1024];
            int read;
            while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
        } finally {
            // The connection is closed in finally, so it is released even when the copy throws.
            conn.disconnect();
        }

        return outFile;
    }

    private void openRenderer(File file) throws Exception {
        // Closing any earlier renderer first means that opening again does not leave an old
        // descriptor open.
        closeRenderer();
        pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // PdfRenderer throws on content it cannot parse, and the loader's catch reports that.
        renderer = new PdfRenderer(pfd);
    }

    private void closeRenderer() {
        // The renderer closes before its descriptor, and each close has its own guard so one
        // failure does not skip the other.
        try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
        try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
        // Clearing both fields makes a second closeRenderer call, such as the one in the late load
        // callback, do nothing.
        renderer = null;
        pfd = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the worker; a download already running may still post its callback, which then
        // sees isAdded false and cleans up.
        executor.shutdownNow();
        closeRenderer();
        // The cached PDF is removed with the view, so printing is no longer possible after the
        // dialog closes.
        if (pdfFile != null && pdfFile.exists()) { pdfFile.delete(); }
    }

    // ----------------------------------------------------
    // PDF Pager Adapter
    // ----------------------------------------------------
    private static class PdfPagerAdapter extends RecyclerView.Adapter<PdfPageViewHolder> {
        /**
         * As a static class it holds only the renderer, not the fragment; the page count comes
         * straight from it.
         */
        private final PdfRenderer renderer;

        PdfPagerAdapter(PdfRenderer renderer) { this.renderer = renderer; }

        @Override
        public PdfPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return PdfPageViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(PdfPageViewHolder holder, int position) {
            holder.bind(renderer, position);
        }

        /**
         * Each page gets a freshly created holder from PdfPageViewHolder.create.
         */
        @Override
        public int getItemCount() { return renderer.getPageCount(); }
    }

    private static class PdfPageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;

        private PdfPageViewHolder(View itemView, ImageView image) {
            super(itemView);
            this.image = image;
        }

        /**
         * The single ImageView serves as both the item view and the image that bind fills.
         */
        static PdfPageViewHolder create(ViewGroup parent) {
            ImageView img = new ImageView(parent.getContext());
            img.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setBackgroundColor(Color.WHITE);
            return new PdfPageViewHolder(img, img);
        }

        /**
         * Renders the page at index into a new bitmap each time it is bound.
         */
        void bind(PdfRenderer renderer, int index) {
            PdfRenderer.Page page = null;
            try {
                // PdfRenderer allows only one page open at a time, so the page is closed in
                // finally before the next bind opens another.
                page = renderer.openPage(index);
                // Page size is in points, so an A4 page of 595 × 842 points gives a bitmap of 595
                // × 842 pixels, which FIT_CENTER then scales.
                Bitmap bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // With no clip rectangle and no transform, the whole page fills the bitmap.
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                image.setImageBitmap(bmp);
            } finally {
                if (page != null) page.close();
            }
        }
    }
}
