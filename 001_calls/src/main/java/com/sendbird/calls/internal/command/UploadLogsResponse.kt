/*
 * Marks an API response that has no fields of its own.
 */
package com.sendbird.calls.internal.command

internal class UploadLogsResponse : ApiResponse
