/*
 * Fetches and decodes one image URL through the Fresco pipeline as a command, and keeps its own
 * copy of the bitmap. Success and failure both go through onImageReady, which defers the last step
 * through a zero-delay DelayedCommand. That step sets errorCode to 0 if there is a bitmap or -1 if
 * there is none, then calls Fire. A cancel at any point before that step stops Fire from being
 * called.
 */
package com.peltazo.blackbox.ui.timeline.view.linkpreview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.qualavik.appframework.command.BaseCommand;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.DelayedCommand;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImageLoadTask extends BaseCommand {
	String url;
	ImageRequest pipelineRequest;
	Bitmap bitmap;
	boolean cancelled;
	DelayedCommand command;

	public ImageLoadTask(String url) {
		this.url = url;
	}

	void onImageReady() {
		if (cancelled) return;
		command = new DelayedCommand(0);
		command.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				if (cancelled) return;
				errorCode = (bitmap != null) ? 0 : -1;
				Fire();
			}
		});
		command.execute();
	}

	@Override
	public void cancel() {
		cancelled = true;
		if (command != null) {
			command.cancel();
			command = null;
		}
	}

	@Override
	public void execute() {
		pipelineRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
		// CallerThreadExecutor runs the subscriber on whichever thread delivers the result.
		Fresco.getImagePipeline().fetchDecodedImage(pipelineRequest, null).subscribe(new BaseBitmapDataSubscriber() {
			@Override
			public void onFailureImpl(DataSource failureDataSource) {
				onImageReady();
			}

			@Override
			public void onNewResultImpl(Bitmap result) {
				// The pipeline releases its bitmap when this returns, so a copy is kept.
				bitmap = result.copy(result.getConfig(), false);
				onImageReady();
			}
		}, com.facebook.common.executors.CallerThreadExecutor.getInstance());
	}

	/**
	 * Null until a load succeeds, and still null after a failure.
	 */
	public Bitmap getResultBitmap() {
		return bitmap;
	}
}
