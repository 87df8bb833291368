/*
 * Shows the device's images and videos in a themed three-column grid and returns up to six chosen
 * content URIs to the caller. onCreate loads colours from a JSON asset and builds the views. It
 * then either starts loading or asks for storage read permission. reset() clears paging state and
 * bumps a generation counter. load() runs one MediaStore query at a time on a single-thread worker
 * and merges each page on the UI thread. Thumbnails come from a separate two-thread pool and are
 * kept in a byte-bounded LRU cache.
 */
package app.lordanor.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class GalleryActivity extends Activity {
  /**
   * Request code that onRequestPermissionsResult matches to recognise its own permission prompt.
   */
  private static final int ACCESS = 701;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Two fixed threads and a queue of 64 tasks; when the queue is full the oldest pending thumbnail
   * task is dropped, so during fast scrolling the most recently bound cells win.
   */
  private final ExecutorService thumbnailWorker = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(64), new ThreadPoolExecutor.DiscardOldestPolicy());
  private final ArrayList<Media> items = new ArrayList<>();
  /**
   * Insertion-ordered, so the first URI chosen becomes the result's data and the first clip item;
   * the grid click listener keeps it at six entries or fewer.
   */
  private final LinkedHashSet<Uri> selected = new LinkedHashSet<>();
  /**
   * The budget is counted in bitmap bytes, keyed by URI string: a 240×240 bitmap at 4 bytes per
   * pixel is 230,400 bytes, so about 54 of them fit in 12,582,912 bytes.
   */
  private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };
  private int background, surface, foreground, muted, border, blue, purple;
  private Button done;
  private TextView status;
  private GridView grid;
  private AlbumAdapter adapter;
  private Button[] tabs;
  /**
   * Index of the active tab: 0 is all media, 1 images only, 2 videos only.
   */
  private int filter = 0;
  /**
   * Incremented by every reset and by onDestroy; each query captures it, and its results are
   * discarded if the value has changed by the time they reach the UI thread.
   */
  private int generation = 0;
  /**
   * Keyset cursor holding the date and id of the last loaded row; MAX_VALUE means start from the
   * newest row.
   */
  private long beforeDate = Long.MAX_VALUE;
  private long beforeId = Long.MAX_VALUE;
  /**
   * loading allows one query in flight, more turns false after a short page or an error, and alive
   * turns false in onDestroy so late callbacks do nothing.
   */
  private boolean loading, more = true, alive = true;

  /**
   * Converts dp to pixels, rounded; at density 2.75, dp(8) gives 22.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private GradientDrawable shape(int fill) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(8)); return d; }

  /**
   * Reads the whole asset into memory and parses it as UTF-8 JSON. The "dark" palette is used only
   * when the theme extra is exactly "dark"; any other value, or no extra, gives "light". A missing
   * key or bad colour string throws to onCreate.
   */
  private void colors() throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream input = getAssets().open("native-theme.json")) {
      byte[] buffer = new byte[4096]; int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }
    JSONObject theme = new JSONObject(output.toString("UTF-8")).getJSONObject(!"dark".equals(getIntent().getStringExtra("theme")) ? "light" : "dark");
    background = Color.parseColor(theme.getString("background")); surface = Color.parseColor(theme.getString("surface"));
    foreground = Color.parseColor(theme.getString("foreground")); muted = Color.parseColor(theme.getString("muted"));
    border = Color.parseColor(theme.getString("border")); blue = Color.parseColor(theme.getString("blue")); purple = Color.parseColor(theme.getString("purple"));
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The return matters: without it, layout would run with unset colours and the activity would
    // already be finishing.
    try { colors(); } catch (Exception ignored) { finishWithError("相册界面配置无法读取，请重新打开"); return; }
    getWindow().setStatusBarColor(background); getWindow().setNavigationBarColor(background);
    // Light bar icons are requested only for an explicit "light" extra, so a missing extra gets
    // light colours but default bar icons.
    if ("light".equals(getIntent().getStringExtra("theme"))) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(background); root.setPadding(dp(16), dp(8), dp(16), 0);
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
    Button cancel = button("取消"); cancel.setOnClickListener(v -> finish()); top.addView(cancel, new LinearLayout.LayoutParams(dp(64), dp(48)));
    TextView title = text("相册", 20); title.setGravity(Gravity.CENTER); top.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
    done = button("完成"); done.setOnClickListener(v -> complete()); top.addView(done, new LinearLayout.LayoutParams(dp(100), dp(48))); root.addView(top);

    LinearLayout tabBar = new LinearLayout(this); tabBar.setPadding(dp(3), dp(3), dp(3), dp(3)); tabBar.setBackground(shape(surface));
    tabs = new Button[3]; String[] labels = {"全部", "照片", "视频"};
    for (int i = 0; i < 3; i++) {
      tabs[i] = button(labels[i]); int index = i;
      // The tap restarts paging from the newest item even on the tab already active; the selection
      // survives because reset does not touch it.
      tabs[i].setOnClickListener(v -> { filter = index; reset(); });
      tabBar.addView(tabs[i], new LinearLayout.LayoutParams(0, dp(44), 1));
    }
    root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
    status = text("正在读取相册…", 13); status.setTextColor(muted); status.setPadding(0, dp(12), 0, dp(12)); root.addView(status);

    grid = new GridView(this); grid.setNumColumns(3); grid.setHorizontalSpacing(dp(4)); grid.setVerticalSpacing(dp(4)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    adapter = new AlbumAdapter(); grid.setAdapter(adapter);
    // Taps toggle membership; a seventh addition is refused with a toast rather than replacing an
    // earlier pick.
    grid.setOnItemClickListener((parent, view, position, id) -> { Media item = items.get(position); if (selected.contains(item.uri)) selected.remove(item.uri); else if (selected.size() < 6) selected.add(item.uri); else Toast.makeText(this, "每次最多选择 6 个附件", Toast.LENGTH_SHORT).show(); adapter.notifyDataSetChanged(); updateDone(); });
    // The threshold is 12 items from the end: with 100 loaded, first 80 and 9 visible, 89 ≥ 88
    // triggers load(), which ignores repeat calls while a query runs.
    grid.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int state) {}
      // Fetch the next page when close to the end of the loaded items.
      @Override public void onScroll(AbsListView view, int first, int visible, int total) { if (total > 0 && first + visible >= total - 12) load(); }
    });
    root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Called before any load so the Done button starts disabled and dimmed.
    setContentView(root); updateDone();

    // Above API 32 the activity ends with an error result before requesting this permission.
    if (Build.VERSION.SDK_INT > 32) { finishWithError("此系统暂未提供相册选择，可返回使用文件入口"); return; }
    if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) reset();
    else { status.setText("允许访问照片和视频后，可在此选择附件"); requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, ACCESS); }
  }

  private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(foreground); return view; }
  private Button button(String value) { Button view = new Button(this); view.setText(value); view.setAllCaps(false); view.setTextSize(14); view.setTextColor(foreground); view.setBackground(shape(Color.TRANSPARENT)); return view; }
  /**
   * Shows the count in the label and dims the button to 45% opacity while nothing is selected.
   */
  private void updateDone() { done.setText(selected.isEmpty() ? "完成" : "完成（" + selected.size() + "）"); done.setEnabled(!selected.isEmpty()); done.setAlpha(selected.isEmpty() ? 0.45f : 1f); }

  private void reset() {
    // Clearing loading lets a new query start while an older one is still queued; the single
    // worker runs them in order, and the stale one's result is dropped by the generation check.
    generation++; items.clear(); beforeDate = beforeId = Long.MAX_VALUE; more = true; loading = false;
    for (int i = 0; i < tabs.length; i++) {
      // The active tab gets a blue-to-purple diagonal gradient; the others are transparent.
      GradientDrawable shape = i == filter ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{blue, purple}) : shape(Color.TRANSPARENT); shape.setCornerRadius(dp(5));
      tabs[i].setTextColor(i == filter ? Color.WHITE : muted); tabs[i].setBackground(shape);
    }
    adapter.notifyDataSetChanged(); load();
  }

  private void load() {
    if (!alive || loading || !more) return;
    // Filter and cursor are copied on the UI thread so the worker never reads fields that the UI
    // thread may change.
    loading = true; int token = generation, type = filter; long oldDate = beforeDate, oldId = beforeId;
    worker.submit(() -> {
      ArrayList<Media> loaded = new ArrayList<>(); String error = null;
      try {
        // Keyset paging on (date_added, _id), newest first.
        String typeClause = type == 1 ? "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : type == 2 ? "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : "media_type IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        // Selects rows strictly after the last loaded one in sort order: if it had date 1700 and
        // id 55, the page continues with date 1700 and id below 55, then with earlier dates. On
        // the first page, MAX_VALUE admits every row.
        String selection = typeClause + " AND (" + MediaStore.Files.FileColumns.DATE_ADDED + "<? OR (" + MediaStore.Files.FileColumns.DATE_ADDED + "=? AND " + MediaStore.Files.FileColumns._ID + "<?))";
        String[] args = {Long.toString(oldDate), Long.toString(oldDate), Long.toString(oldId)};
        Bundle query = new Bundle(); query.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection); query.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
        // Sort order matches the selection's tie-break on _id, so no row is skipped or repeated
        // between pages.
        query.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Files.FileColumns.DATE_ADDED + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC"); query.putInt(ContentResolver.QUERY_ARG_LIMIT, 100);
        // Projection column order fixes the indexes 0, 1 and 2 read below.
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE}, query, null)) {
          // The size check also caps a page at 100 items; a null cursor yields an empty page.
          while (cursor != null && cursor.moveToNext() && loaded.size() < 100) {
            long id = cursor.getLong(0), date = cursor.getLong(1); boolean video = cursor.getInt(2) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            // Item URIs point into the Images or Video collection by media type, not into the
            // Files table that was queried.
            loaded.add(new Media(id, date, ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), video));
          }
        }
      } catch (SecurityException e) { error = "未获得相册访问权限，请返回后重新允许"; }
      catch (Exception e) { error = "暂时无法读取相册，请返回后重试"; }
      String message = error;
      runOnUiThread(() -> {
        // A stale or post-destroy result leaves loading untouched, because reset has already
        // cleared it for the newer generation.
        if (!alive || token != generation) return; loading = false;
        // An error stops paging until the next reset.
        if (message != null) { status.setText(message); more = false; return; }
        // Only a full page of 100 allows another query; if exactly 100 rows remain, one further
        // empty query ends paging.
        items.addAll(loaded); more = loaded.size() == 100;
        // An empty page leaves the cursor where it was.
        if (!loaded.isEmpty()) { Media last = loaded.get(loaded.size() - 1); beforeDate = last.date; beforeId = last.id; }
        status.setText(items.isEmpty() ? "相册里暂无可选择的照片或视频" : "可选择照片与视频，最多 6 个");
        adapter.notifyDataSetChanged();
      });
    });
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // A denial shows a message and loads nothing.
    if (request == ACCESS) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) reset(); else status.setText("未获得相册访问权限，可返回选择文件"); }
  }

  private void complete() {
    if (selected.isEmpty()) return; Iterator<Uri> values = selected.iterator(); Uri first = values.next(); ClipData clip = ClipData.newRawUri("selected media", first);
    while (values.hasNext()) clip.addItem(new ClipData.Item(values.next()));
    // The read-grant flag covers the data URI and the clip items, so the caller can open every
    // selected URI.
    Intent result = new Intent().setData(first).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); result.setClipData(clip); setResult(RESULT_OK, result); finish();
  }

  /**
   * Returns RESULT_CANCELED with the message in the "error" extra.
   */
  private void finishWithError(String error) { setResult(RESULT_CANCELED, new Intent().putExtra("error", error)); finish(); }
  /**
   * Clearing alive and bumping generation turns pending UI callbacks into no-ops; shutdownNow
   * interrupts queued and running work.
   */
  @Override protected void onDestroy() { alive = false; generation++; worker.shutdownNow(); thumbnailWorker.shutdownNow(); thumbnails.evictAll(); super.onDestroy(); }

  /**
   * id and date serve as the keyset cursor; uri is the identity used for selection and cache keys.
   */
  static final class Media { final long id, date; final Uri uri; final boolean video; Media(long id, long date, Uri uri, boolean video) { this.id = id; this.date = date; this.uri = uri; this.video = video; } }
  final class AlbumAdapter extends BaseAdapter {
    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return items.get(position).id; }
    /**
     * A new cell is built on every call and the reused view is ignored; the image is tagged with
     * its URI so a late thumbnail is set only on a view still tagged for this item.
     */
    @Override public View getView(int position, View reused, ViewGroup parent) {
      Media item = items.get(position); FrameLayout cell = new FrameLayout(GalleryActivity.this);
      // Width minus 40dp (32dp padding plus two 4dp gaps) split over three columns, at least 80dp:
      // 1080 px at density 3 gives (1080 − 120) / 3 = 320 px.
      int side = Math.max(dp(80), (getResources().getDisplayMetrics().widthPixels - dp(40)) / 3);
      cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side)); cell.setBackgroundColor(surface); cell.setContentDescription((item.video ? "视频" : "照片") + (selected.contains(item.uri) ? "，已选择" : ""));
      ImageView image = new ImageView(GalleryActivity.this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setTag(item.uri.toString()); cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The badge shows a check mark when selected, a play mark for an unselected video, and
      // nothing otherwise.
      TextView badge = text(selected.contains(item.uri) ? "✓" : item.video ? "▶" : "", 18); badge.setTextColor(Color.WHITE); badge.setGravity(Gravity.CENTER);
      badge.setBackground(shape(selected.contains(item.uri) ? purple : item.video ? Color.argb(120, 0, 0, 0) : Color.TRANSPARENT));
      FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.TOP | Gravity.RIGHT); badgeParams.setMargins(0, dp(4), dp(4), 0); cell.addView(badge, badgeParams);
      Bitmap cached = thumbnails.get(item.uri.toString());
      if (cached != null) image.setImageBitmap(cached);
      else thumbnailWorker.execute(() -> {
        try {
          // API 29 and later request a 240×240 thumbnail by URI; older releases fetch the
          // MINI_KIND thumbnail by row id.
          Bitmap bitmap = Build.VERSION.SDK_INT >= 29 ? getContentResolver().loadThumbnail(item.uri, new Size(240, 240), null) : item.video ? MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), item.id, MediaStore.Video.Thumbnails.MINI_KIND, null) : MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), item.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
          // A null bitmap or any exception leaves the cell as a plain surface-coloured square and
          // caches nothing.
          if (bitmap != null) { thumbnails.put(item.uri.toString(), bitmap); runOnUiThread(() -> { if (alive && item.uri.toString().equals(image.getTag())) image.setImageBitmap(bitmap); }); }
        } catch (Exception ignored) {}
      });
      return cell;
    }
  }
}
