/*
 * Content contract for the message provider: its authority, the msg URI built from it, MIME type
 * strings, the default sort column and the column names.
 */
package cn.alvato.carbox.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 消息提醒
 *
 */
public final class Msgs {
	
	public static final String AUTHORITY = "cn.alvato.carbox.data.Msgs";
    
	private Msgs() {
    }
	
	public static final class Msg implements BaseColumns {
        private Msg() {
        }
        
        /**
         * Sort column used by the provider's query when the caller passes none.
         */
        public static final String DEFAULT_SORT_ORDER = "msgtime";
        
		public static final Uri CONTENT_URI =  Uri.parse("content://"+ AUTHORITY +"/msg");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvato.msgs";
        
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alvato.msgs";

        public static final String TITLE = "title";

        public static final String TIME = "time";

        public static final String TYPE = "type";

        public static final String MESSAGE = "message";
        
        public static final String SHOPID = "shopid";

    }

}
