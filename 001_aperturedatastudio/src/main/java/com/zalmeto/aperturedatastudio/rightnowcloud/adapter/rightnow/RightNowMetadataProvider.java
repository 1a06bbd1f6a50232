package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;

/**
 * Provides the native metadata of a view
 */
public class RightNowMetadataProvider extends AbstractTable {

	private static String revision = "$Revision$";

	private ViewMetadata metadataSource;

	/**
	 * Construct a provider for the metadata of a view
	 * 
	 * @param metadataSource
	 *            The base view
	 */
	public RightNowMetadataProvider(ViewMetadata metadataSource) {
		this.metadataSource = metadataSource;
	}

	@Override
	public String getTargetName() {
		// This provider has no target name of its own.
		return null;
	}

	@Override
	public NativeMetadata getAdapter() {
		// Looked up through the view's map holder on each call, with no caching here.
		return metadataSource.getMapHolder().getNativeMetadata();
	}

}
