// Stand-in for the image view of the GreenDroid library that loads its picture from a URL
// (not the library's code).
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncImageView extends ImageView {

	/** The URL whose image should show; a load for any other URL is dropped. */
	private String url;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Clears the image, then, for a non-null URL, loads it on a background thread and shows it on
	 * the UI thread if the view still wants that URL.
	 */
	public void setUrl(final String url) {
		this.url = url;
		setImageDrawable(null);
		if (url == null)
			return;

		// Each call starts its own download thread with no image cache, unlike the GreenDroid
		// library, which loads through a shared image loader and cache.
		final Handler main = new Handler(Looper.getMainLooper());
		Thread loader = new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null)
					return;
				main.post(new Runnable() {
					public void run() {
						if (url.equals(AsyncImageView.this.url))
							setImageBitmap(bitmap);
					}
				});
			}
		});
		loader.setDaemon(true);
		loader.start();
	}

	private static Bitmap load(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("AsyncImageView", "cannot load " + url, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
