package fr.ixdevel.agentos.companion.core

import java.util.concurrent.Executor

/**
 * Where each kind of work runs.
 *
 * The transport is synchronous — a call blocks until the mesh answers
 * or the deadline passes — and the Android UI thread must never make
 * such a call. So work begins on a background executor, and results are
 * posted back on the main one.
 */
class AppExecutors(val main: Executor, val background: Executor)
