/*
 * Gathers app-wide constants in one singleton object: upper-case string keys for flags and display
 * options, two numeric request codes, two search limits, the option lists for search operators and
 * sort orders, and a public key string. Every member is a val, so callers can only read them.
 */
package io.dalsania.sqleditor.config

object Settings {

    val firstRun = "FIRST_RUN"
    val rootAccessGiven = "ROOT_ACCESS_GIVEN"
    val writePermissions = "WRITE_PERMISSIONS"
    /**
     * Differs from upgradeRequestCode (38167), so the two request codes never collide.
     */
    val permissionRequestCode = 12345
    val chmodAdvanced = "CHMOD_ADVANCED"
    val busyboxExists = "BUSYBOX_EXISTS"

    val skuUpgraded = "sku_upgraded"
    val upgradeRequestCode = 38167
    private val upgradeObjectSearchCount = "UPGRADE_OBJECT_SEARCH_COUNT"
    private val freeSearchLimit = 5
    private val upgradedSearchLimit = 5

    val tableTextSize = "TABLE_TEXT_SIZE"

    val headerTextPaddingVertical = "HEADER_TEXT_PADDING_VERTICAL"
    val tableTextPaddingVertical = "TABLE_TEXT_PADDING_VERTICAL"
    val tableTextPaddingHorizontal = "TABLE_TEXT_PADDING_HORIZONTAL"

    val limitCellWidth = "LIMIT_CELL_WIDTH"
    val typeCheckOn = "TYPE_CHECK_ON"
    val editWarningsOn = "EDIT_WARNINGS_ON"

    val useCustomDateFormat = "USE_CUSTOM_DATE_FORMAT"
    val customDateFormat = "CUSTOM_DATE_FORMAT"

    val upgradeValid = "UPGRADE_VALID"
    private val donateValid = "DONATE_VALID"

    /**
     * Ten entries in display order; index 0 holds "NONE" and the rest are comparison and
     * text-match operators written as literal strings.
     */
    val searchOperators = arrayListOf("NONE", "=", "!=", "CONTAINS", "STARTS WITH", "ENDS WITH", ">", ">=", "<", "<=")
    /**
     * Three entries; index 0 is "NO SORT", and indexes 1 and 2 hold the SQL keywords ASC and DESC.
     */
    val sortOrders = arrayListOf("NO SORT", "ASC", "DESC")
    val publicKey = "TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFzQjdUN2FqOHpKWE1DTmlvSHhUVXlpRkQxMXBGQmZIOCtHZURwdkZEeXRvMnJycEp1dERCeVMwMjg3VGlhdGp6SlZVTkZOV1dFSER6c0hXMVlvUzhaRFVnYTFObk4yN3RZNERvTEtuQXdKTVB6SHlLVlZpc0MxZkdTY0lkanpCR1hIYitDSDZxa3dzRWMwZithVnNIeUdSTVJ6VHhxVDlRdWxycnJSdVhjcHN5VTQzYnZudGMwMDlYOVZwTVd1b0t0djBlZ2NOSHgvS2dCVFE0SldVazZsd2Y0QTVMNS9XMFlESTd1djRKcm1DMzhRUGhzY1lsUXoxZVFjaVVJR21sV2tVd1JJYkdwckR3UzNzUkdXb2VXemloWjhKWVZJeVB0eTJWc1oxTXhVcG1FUktIWXQvRWYreWR1R0dHeE1MTXdySnJSY3JKYUk0RUZmcE5DNUZzS3dJREFRQUI="

}
