/*
 * Hooks for widget tweaks with default behavior: the table, toolbar and text-margin methods do
 * nothing, the column layout is a plain TableColumnLayout, and file icons come from the file
 * system view's system icon converted to SWT ImageData. Implementations override to add behavior.
 */
package org.welrano.swt;

import java.io.File;

import org.welrano.img.ImageScaler;
import org.welrano.io.FSFlagsCache;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

public interface IWidgetHelperService {
	public default void makeTableTransparent(Table table){
		// no-op by default
	}

	public default void removeToolbarPadding(ToolBar toolBar) {
		// no-op by default
	}
	public default void setTextMargin(Text text, int margin,int padding ){
		// no-op by default
	}
	
	public default TableColumnLayout createWidthPreservingTableColumnLayout(){
		return new TableColumnLayout();
	}
	
	public default ImageData getFileIconImageData(File file){
		return ImageScaler.toSWTImageData(FSFlagsCache.getFileSystemView().getSystemIcon(file));
	}
}
