// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.util.concurrency.annotations

annotation class RequiresBackgroundThread
