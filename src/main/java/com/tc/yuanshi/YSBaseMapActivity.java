package com.tc.yuanshi;

/**
 * Base of the map screens; it adds nothing to YSBaseNoMapActivity.
 */
public abstract class YSBaseMapActivity extends YSBaseNoMapActivity {
}
