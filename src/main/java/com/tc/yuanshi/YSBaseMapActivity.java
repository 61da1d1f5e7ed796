package com.tc.yuanshi;

/**
 * Base of the map screens. No map library is available, so it adds nothing to the base.
 */
public abstract class YSBaseMapActivity extends YSBaseNoMapActivity {
}
