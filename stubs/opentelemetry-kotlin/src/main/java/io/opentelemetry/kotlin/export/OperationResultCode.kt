// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin.export): the result of an
// export operation.
package io.opentelemetry.kotlin.export

enum class OperationResultCode { Success, Failure }
