package eltetra.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// very primitive reloading of external files: 
// when any media is mounted, just drops and reloads the voice


class MediaMountReceiver extends BroadcastReceiver {

	final TtsService service;
	
	MediaMountReceiver(TtsService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// if the media is mounted again, we're reloading
		if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED))
		{
			Log.e("VTTS_TtsService", action);
			
			if (service.synthesisProxy != null)
			{
				// The old proxy is destroyed before a new one replaces it, so two engines are
				// never kept at once.
				service.synthesisProxy.destroy();
			}
			
			// Example: dataDir "/d" and library name "x" give "library=/d/lib/libx.so".
			String library = String.format("library=%s", String.format("%s/lib/lib%s.so", service.getApplicationInfo().dataDir, service.getString(R.string.library)));
			String engine = String.format("dataPath=%s", service.dataPath);
			
			String config = String.format("%s %s", library, engine);
			
			String proxy_name = service.getString(R.string.proxy);
			service.synthesisProxy = new SynthesisProxy(proxy_name, config);
			// Voices are reloaded against the new proxy, since files on the mounted media may have
			// changed.
			service.loadVoices();
		}
	}
}
