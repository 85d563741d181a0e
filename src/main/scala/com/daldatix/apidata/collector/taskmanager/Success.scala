/*
 * Marks a task as having finished successfully.
 */
package com.daldatix.apidata.collector.taskmanager

case object Success extends TaskStatus
