package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * The parameters of one execution, with their descriptions, which the executions of one
 * statement share.
 */
public class ParameterSet {

  public Parameter[] parameters;
  public Parameter[] outputParameters;
  public ParameterDescriptor[] descriptors;
  public int bindState;
  /** The statement the parameters belong to. */
  public final Object owner;

  public ParameterSet(int count, BaseExceptions exceptions, Object owner) {
    parameters = new Parameter[count];
    outputParameters = new Parameter[count];
    descriptors = new ParameterDescriptor[count];
    this.owner = owner;
  }

  public int getCount() {
    return parameters.length;
  }

  public ParameterDescriptor getDescriptor(int index) {
    return descriptors[index];
  }

  public void setDescriptor(int index, ParameterDescriptor descriptor) {
    descriptors[index] = descriptor;
  }

  private void check(int index) throws SQLException {
    if (index < 1 || index > parameters.length) {
      throw new SQLException("Parameter index " + index + " is out of range 1 to " + parameters.length, "07009");
    }
  }

  /** The input (part 1) or output (part 2) parameter at a 1-based index. */
  public Parameter get(int index, int part) throws SQLException {
    check(index);
    return part == 1 ? parameters[index - 1] : outputParameters[index - 1];
  }

  public void set(int index, int part, Parameter parameter) throws SQLException {
    check(index);
    if (part == 1) {
      parameters[index - 1] = parameter;
    } else {
      outputParameters[index - 1] = parameter;
    }
  }
}
