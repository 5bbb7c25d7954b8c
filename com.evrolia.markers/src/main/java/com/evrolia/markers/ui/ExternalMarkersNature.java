/*
 * Adds or removes the marker builder in the project's build spec when this nature is configured or
 * deconfigured. configure appends one command named BUILDER_ID unless some command already has
 * that name. deconfigure removes every command with that name. Both read the project description,
 * edit its build spec and write it back, so setProject must have been called first.
 */
package com.evrolia.markers.ui;

import com.evrolia.markers.ui.builder.MarkerBuilder;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class ExternalMarkersNature implements IProjectNature {

	/**
	 * Same value as MarkerBuilder.BUILDER_ID; build commands are matched against this name.
	 */
	public static String BUILDER_ID = MarkerBuilder.BUILDER_ID;
	private IProject project;

	@Override
	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();

		Functions.Function1<ICommand, Boolean> matchesBuilder = new Functions.Function1<ICommand, Boolean>() {
			@Override
			public Boolean apply(ICommand buildCommand) {
				String builderName = buildCommand.getBuilderName();
				return Objects.equal(builderName, BUILDER_ID);
			}
		};
		// Any command that already names the builder stops configure, so repeated calls add no
		// duplicate.
		ICommand existing = IterableExtensions.findFirst(Arrays.asList(commands), matchesBuilder);
		final boolean alreadyConfigured = (existing != null);
		if (alreadyConfigured) {
			return;
		}

		ICommand command = description.newCommand();
		command.setBuilderName(BUILDER_ID);
		// The new command is placed after the existing ones, so the builder comes last in the
		// build order.
		Iterable<ICommand> allCommands = Iterables.concat(Arrays.asList(commands), Collections.singletonList(command));
		description.setBuildSpec((ICommand[]) Conversions.unwrapArray(allCommands, ICommand.class));
		// The edited description takes effect only once it is written back to the project.
		project.setDescription(description, null);
	}

	@Override
	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();

		Functions.Function1<ICommand, Boolean> matchesBuilder = new Functions.Function1<ICommand, Boolean>() {
			@Override
			public Boolean apply(ICommand buildCommand) {
				String builderName = buildCommand.getBuilderName();
				return Objects.equal(builderName, BUILDER_ID);
			}
		};
		ICommand existing = IterableExtensions.findFirst(Arrays.asList(commands), matchesBuilder);
		final boolean alreadyConfigured = (existing != null);
		if (!alreadyConfigured) {
			return;
		}

		// Removes every command with the builder name, not just the first one found.
		Iterable<ICommand> allCommands = IterableExtensions.reject(Arrays.asList(commands), matchesBuilder);
		description.setBuildSpec((ICommand[]) Conversions.unwrapArray(allCommands, ICommand.class));
		project.setDescription(description, null);
	}

	@Override
	public IProject getProject() {
		return project;
	}

	/**
	 * The platform sets this before calling configure or deconfigure.
	 */
	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
