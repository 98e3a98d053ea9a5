package com.jetbrains.bigdatatools.gcloud.sdk.model

import com.google.cloud.tools.managedcloudsdk.ChildProgressListener
import com.google.cloud.tools.managedcloudsdk.ProgressListener
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle
import org.jetbrains.annotations.Nls

class GCloudSdkProgressListener(private val progressIndicator: ProgressIndicator) : ProgressListener {
  private var totalWork: Double = 0.0
  private var lastUpdatedGlobalDoneFraction: Double = 0.0
  private var workDone: Double = 0.0

  @Nls
  private var message: String = GcloudMessagesBundle.message("managedsdk.progress.initializing")

  private var status: Status = Status.UNKNOWN

  override fun start(@Nls message: String, totalWork: Long) {
    this.totalWork = totalWork.toDouble()
    this.message = message
    status = Status.INSTALLING
    refreshUiProgressIndicator()
  }

  override fun update(workDone: Long) {
    this.workDone = workDone.toDouble()
    refreshUiProgressIndicator()
  }

  override fun update(@Nls message: String) {
    this.message = message
    refreshUiProgressIndicator()
  }

  override fun done() {
    status = Status.DONE
  }

  override fun newChild(allocation: Long): ChildProgressListener {
    return ChildProgressListener(this, allocation)
  }

  /**
   * Synchronized so concurrent updates don't interleave the accumulation and the indicator writes.
   */
  @Synchronized
  fun refreshUiProgressIndicator() {
    progressIndicator.text = message
    // A value of -1 for either the total or the work done means progress is unknown, so the bar
    // spins instead of showing a fraction.
    if (totalWork == -1.0 || workDone == -1.0) {
      progressIndicator.isIndeterminate = true
    }
    else {
      progressIndicator.isIndeterminate = false
      // Each update adds workDone/totalWork to the fraction instead of replacing it. For example,
      // a total of 100 with updates of 10 and then 20 gives 0.1, then 0.3. The added work is then
      // cleared, so a later refresh with only a new message adds nothing.
      lastUpdatedGlobalDoneFraction += workDone / totalWork
      workDone = 0.0
      progressIndicator.fraction = lastUpdatedGlobalDoneFraction
    }
  }

  private enum class Status {
    UNKNOWN, INSTALLING, DONE
  }
}
