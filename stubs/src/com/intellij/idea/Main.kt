// Stand-in for the host IDE's launcher (the host's part only): loads every META-INF/plugin.xml on the class path,
// opens the project at args[0], runs its post-startup activities and closes it when standard input ends.
package com.intellij.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

object Plugins {
  val projectServices = HashMap<String, String>()
  val postStartupActivities = ArrayList<String>()

  init {
    for (url in Plugins::class.java.classLoader.getResources("META-INF/plugin.xml")) {
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      elements(document.getElementsByTagName("projectService")).forEach {
        // The serviceInterface attribute is used as the key. The IDE, unlike this stub, keys by
        // serviceImplementation when serviceInterface is absent and also loads applicationService
        // entries.
        projectServices[it.getAttribute("serviceInterface")] = it.getAttribute("serviceImplementation")
      }
      elements(document.getElementsByTagName("postStartupActivity")).forEach {
        postStartupActivities += it.getAttribute("implementation")
      }
    }
  }

  private fun elements(nodes: org.w3c.dom.NodeList) = (0 until nodes.length).map { nodes.item(it) as Element }
}

fun openProject(path: Path): Project {
  val project = Project(path.fileName.toString(), path.toAbsolutePath().toString())
  runBlocking {
    for (name in Plugins.postStartupActivities) {
      val constructor = Class.forName(name).getDeclaredConstructor().apply { isAccessible = true }
      (constructor.newInstance() as ProjectActivity).execute(project)
    }
  }
  return project
}

fun main(args: Array<String>) {
  val project = openProject(Path.of(args[0]))
  System.err.println("Opened ${project.basePath}; the project closes when standard input ends")
  while (readLine() != null) continue
  project.close()
}
