/*
 * Defines the gRPC client and server plumbing for the service api.Gpss, which has eight unary
 * calls: Connect, Disconnect, Open, Write, Close, ListSchema, ListTable and DescribeTable. Each
 * call has a MethodDescriptor that is built on first use and cached in a volatile static field; it
 * names the call and pairs protobuf marshallers for its request and response types. Clients create
 * one of three stubs from a Channel (callback, blocking or future), and each stub method passes
 * the matching descriptor and the stub's CallOptions to ClientCalls. On the server side, a
 * subclass of GpssImplBase overrides the calls it supports, and bindService routes each incoming
 * call through MethodHandlers, which switches on an integer id. getServiceDescriptor gathers all
 * eight descriptors, and the descriptor suppliers link them to the GpssProto schema by name.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Empty;
import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import io.grpc.stub.annotations.RpcMethod;

/**
 * Used only through its static members and nested classes; the private constructor keeps it from
 * being instantiated.
 */
public final class GpssGrpc {

  private GpssGrpc() {}

  /**
   * Fully qualified service name. generateFullMethodName joins it to a method name, so "api.Gpss"
   * and "Connect" give "api.Gpss/Connect", and client and server must agree on that string. The
   * builders below repeat the literal instead of using this constant, so a rename has to touch
   * every builder as well.
   */
  public static final String SERVICE_NAME = "api.Gpss";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<ConnectRequest, ConnectionConfig> getConnectMethod;

  /**
   * Returns the Connect descriptor and builds it only on the first call. The annotation records
   * the same full name, request and response types and UNARY kind as the builder, so the two must
   * be kept in step.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Connect",
      requestType = ConnectRequest.class,
      responseType = ConnectionConfig.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<ConnectRequest, ConnectionConfig> getConnectMethod() {
    // The volatile field is read once into a local, so after initialisation the fast path costs a
    // single volatile read. The second check inside the lock stops two threads that both saw null
    // from each building and storing a descriptor. The volatile write lets other threads see the
    // fully built descriptor.
    MethodDescriptor<ConnectRequest, ConnectionConfig> getConnectMethod;
    if ((getConnectMethod = GpssGrpc.getConnectMethod) == null) {
      synchronized (GpssGrpc.class) {
        if ((getConnectMethod = GpssGrpc.getConnectMethod) == null) {
          // UNARY means exactly one request and one response message. Marshallers created from the
          // default instances serialize and parse these protobuf types.
          // setSampledToLocalTracing(true) marks the call for local trace sampling. The schema
          // supplier resolves the proto definition of "Connect" later, by name.
          GpssGrpc.getConnectMethod = getConnectMethod = 
              MethodDescriptor.<ConnectRequest, ConnectionConfig>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "api.Gpss", "Connect"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  ConnectRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  ConnectionConfig.getDefaultInstance()))
              .setSchemaDescriptor(new GpssMethodDescriptorSupplier("Connect"))
              .build();
        }
      }
    }
    // Returns the local rather than re-reading the field, which avoids a second volatile read.
    return getConnectMethod;
  }

  private static volatile MethodDescriptor<ConnectionConfig,
      Empty> getDisconnectMethod;

  /**
   * Disconnect takes the same ConnectionConfig type that Connect returns and replies with Empty.
   * Only an error status signals failure.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Disconnect",
      requestType = ConnectionConfig.class,
      responseType = Empty.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<ConnectionConfig,
      Empty> getDisconnectMethod() {
    // Uses the same double-checked, lock-on-class pattern as Connect. All the getters share the
    // GpssGrpc.class monitor.
    MethodDescriptor<ConnectionConfig, Empty> getDisconnectMethod;
    if ((getDisconnectMethod = GpssGrpc.getDisconnectMethod) == null) {
      synchronized (GpssGrpc.class) {
        if ((getDisconnectMethod = GpssGrpc.getDisconnectMethod) == null) {
          GpssGrpc.getDisconnectMethod = getDisconnectMethod = 
              MethodDescriptor.<ConnectionConfig, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "api.Gpss", "Disconnect"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  ConnectionConfig.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setSchemaDescriptor(new GpssMethodDescriptorSupplier("Disconnect"))
              .build();
        }
      }
    }
    return getDisconnectMethod;
  }

  /**
   * Open takes OpenRequest, while Write takes WriteRequest. Both reply with an empty message, so
   * success is signalled only by the absence of an error status.
   */
  private static volatile MethodDescriptor<OpenRequest,
      Empty> getOpenMethod;

  /**
   * Returns the Open descriptor. Its request type is OpenRequest and its reply is Empty, as the
   * field comment above describes.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Open",
      requestType = OpenRequest.class,
      responseType = Empty.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<OpenRequest,
      Empty> getOpenMethod() {
    MethodDescriptor<OpenRequest, Empty> getOpenMethod;
    if ((getOpenMethod = GpssGrpc.getOpenMethod) == null) {
      synchronized (GpssGrpc.class) {
        if ((getOpenMethod = GpssGrpc.getOpenMethod) == null) {
          // The name passed to GpssMethodDescriptorSupplier must match the proto method name
          // exactly, or findMethodByName finds nothing.
          GpssGrpc.getOpenMethod = getOpenMethod = 
              MethodDescriptor.<OpenRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "api.Gpss", "Open"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  OpenRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setSchemaDescriptor(new GpssMethodDescriptorSupplier("Open"))
              .build();
        }
      }
    }
    return getOpenMethod;
  }

  private static volatile MethodDescriptor<WriteRequest,
      Empty> getWriteMethod;

  /**
   * Returns the Write descriptor. WriteRequest goes out and Empty comes back. Like every call in
   * this file it is unary, so each message batch is a separate round trip.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Write",
      requestType = WriteRequest.class,
      responseType = Empty.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<WriteRequest,
      Empty> getWriteMethod() {
    MethodDescriptor<WriteRequest, Empty> getWriteMethod;
    if ((getWriteMethod = GpssGrpc.getWriteMethod) == null) {
      synchronized (GpssGrpc.class) {
        if ((getWriteMethod = GpssGrpc.getWriteMethod) == null) {
          GpssGrpc.getWriteMethod = getWriteMethod = 
              MethodDescriptor.<WriteRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "api.Gpss", "Write"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  WriteRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setSchemaDescriptor(new GpssMethodDescriptorSupplier("Write"))
              .build();
        }
      }
    }
    return getWriteMethod;
  }

  private static volatile MethodDescriptor<CloseRequest,
      CloseResponse> getCloseMethod;

  /**
   * Returns the Close descriptor. Close is the only one of Open, Write and Close whose reply
   * carries data: a CloseResponse.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Close",
      requestType = CloseRequest.class,
      responseType = CloseResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<CloseRequest,
      CloseResponse> getCloseMethod() {
    MethodDescriptor<CloseRequest, CloseResponse> getCloseMethod;
    if ((getCloseMethod = GpssGrpc.getCloseMethod) == null) {
      synchronized (GpssGrpc.class) {
        if ((getCloseMethod = GpssGrpc.getCloseMethod) == null) {
          GpssGrpc.getCloseMethod = getCloseMethod = 
              MethodDescriptor.<CloseRequest, CloseResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "api.Gpss", "Close"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  CloseRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  CloseResponse.getDefaultInstance()))
              .setSchemaDescriptor(new GpssMethodDescriptorSupplier("Close"))
              .build();
        }
      }
    }
    return getCloseMethod;
  }

  private static volatile MethodDescriptor<ListSchemaRequest,
      ListSchemaResponse> getListSchemaMethod;

  /**
   * Returns the ListSchema descriptor, a plain request/response pair built with the same lazy
   * pattern.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListSchema",
      requestType = ListSchemaRequest.class,
      responseType = ListSchemaResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<ListSchemaRequest,
      ListSchemaResponse> getListSchemaMethod() {
    MethodDescriptor<ListSchemaRequest, ListSchemaResponse> getListSchemaMethod;
    if ((getListSchemaMethod = GpssGrpc.getListSchemaMethod) == null) {
      synchronized (GpssGrpc.class) {
        if ((getListSchemaMethod = GpssGrpc.getListSchemaMethod) == null) {
          GpssGrpc.getListSchemaMethod = getListSchemaMethod = 
              MethodDescriptor.<ListSchemaRequest, ListSchemaResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "api.Gpss", "ListSchema"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  ListSchemaRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  ListSchemaResponse.getDefaultInstance()))
              .setSchemaDescriptor(new GpssMethodDescriptorSupplier("ListSchema"))
              .build();
        }
      }
    }
    return getListSchemaMethod;
  }

  private static volatile MethodDescriptor<ListTableRequest,
      ListTableResponse> getListTableMethod;

  /**
   * Returns the ListTable descriptor, built the same way, with ListTableRequest in and
   * ListTableResponse out.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListTable",
      requestType = ListTableRequest.class,
      responseType = ListTableResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<ListTableRequest,
      ListTableResponse> getListTableMethod() {
    MethodDescriptor<ListTableRequest, ListTableResponse> getListTableMethod;
    if ((getListTableMethod = GpssGrpc.getListTableMethod) == null) {
      synchronized (GpssGrpc.class) {
        if ((getListTableMethod = GpssGrpc.getListTableMethod) == null) {
          GpssGrpc.getListTableMethod = getListTableMethod = 
              MethodDescriptor.<ListTableRequest, ListTableResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "api.Gpss", "ListTable"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  ListTableRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  ListTableResponse.getDefaultInstance()))
              .setSchemaDescriptor(new GpssMethodDescriptorSupplier("ListTable"))
              .build();
        }
      }
    }
    return getListTableMethod;
  }

  private static volatile MethodDescriptor<DescribeTableRequest,
      DescribeTableResponse> getDescribeTableMethod;

  /**
   * Returns the DescribeTable descriptor, built the same way, with DescribeTableRequest in and
   * DescribeTableResponse out.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DescribeTable",
      requestType = DescribeTableRequest.class,
      responseType = DescribeTableResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<DescribeTableRequest,
      DescribeTableResponse> getDescribeTableMethod() {
    MethodDescriptor<DescribeTableRequest, DescribeTableResponse> getDescribeTableMethod;
    if ((getDescribeTableMethod = GpssGrpc.getDescribeTableMethod) == null) {
      synchronized (GpssGrpc.class) {
        if ((getDescribeTableMethod = GpssGrpc.getDescribeTableMethod) == null) {
          GpssGrpc.getDescribeTableMethod = getDescribeTableMethod = 
              MethodDescriptor.<DescribeTableRequest, DescribeTableResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "api.Gpss", "DescribeTable"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  DescribeTableRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  DescribeTableResponse.getDefaultInstance()))
              .setSchemaDescriptor(new GpssMethodDescriptorSupplier("DescribeTable"))
              .build();
        }
      }
    }
    return getDescribeTableMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static GpssStub newStub(Channel channel) {
    // Wraps the channel with default CallOptions. AbstractStub's with-methods, such as a deadline,
    // return copies through build and leave this stub unchanged.
    return new GpssStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static GpssBlockingStub newBlockingStub(
      Channel channel) {
    // Each call on the returned stub blocks the calling thread until the server replies or the
    // call fails.
    return new GpssBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static GpssFutureStub newFutureStub(
      Channel channel) {
    // Calls on the returned stub return at once with a ListenableFuture that completes when the
    // reply or an error arrives.
    return new GpssFutureStub(channel);
  }

  /**
   * Server base class. A subclass overrides the calls it serves, and any call it does not override
   * is answered with an UNIMPLEMENTED status instead of failing to bind.
   */
  public static abstract class GpssImplBase implements BindableService {

    public void connect(ConnectRequest request,
        StreamObserver<ConnectionConfig> responseObserver) {
      // Completes the observer with an UNIMPLEMENTED error that names the Connect method. The same
      // default applies to each method below.
      ServerCalls.asyncUnimplementedUnaryCall(getConnectMethod(), responseObserver);
    }

    public void disconnect(ConnectionConfig request,
        StreamObserver<Empty> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getDisconnectMethod(), responseObserver);
    }

    public void open(OpenRequest request,
        StreamObserver<Empty> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getOpenMethod(), responseObserver);
    }

    public void write(WriteRequest request,
        StreamObserver<Empty> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getWriteMethod(), responseObserver);
    }

    public void close(CloseRequest request,
        StreamObserver<CloseResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getCloseMethod(), responseObserver);
    }

    public void listSchema(ListSchemaRequest request,
        StreamObserver<ListSchemaResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getListSchemaMethod(), responseObserver);
    }

    public void listTable(ListTableRequest request,
        StreamObserver<ListTableResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getListTableMethod(), responseObserver);
    }

    public void describeTable(DescribeTableRequest request,
        StreamObserver<DescribeTableResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getDescribeTableMethod(), responseObserver);
    }

    /**
     * Final, so every subclass registers the same eight calls. Each descriptor is paired with a
     * MethodHandlers that holds this instance and an id, and the id must belong to the same call
     * as the descriptor. For example, Write is bound with METHODID_WRITE (3), and invoke routes id
     * 3 to serviceImpl.write. Pairing a descriptor with the wrong id would make invoke cast the
     * request to the wrong type.
     */
    @Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getConnectMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectRequest,
                ConnectionConfig>(
                  this, METHODID_CONNECT)))
          .addMethod(
            getDisconnectMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionConfig,
                Empty>(
                  this, METHODID_DISCONNECT)))
          .addMethod(
            getOpenMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                OpenRequest,
                Empty>(
                  this, METHODID_OPEN)))
          .addMethod(
            getWriteMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WriteRequest,
                Empty>(
                  this, METHODID_WRITE)))
          .addMethod(
            getCloseMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CloseRequest,
                CloseResponse>(
                  this, METHODID_CLOSE)))
          .addMethod(
            getListSchemaMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ListSchemaRequest,
                ListSchemaResponse>(
                  this, METHODID_LIST_SCHEMA)))
          .addMethod(
            getListTableMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ListTableRequest,
                ListTableResponse>(
                  this, METHODID_LIST_TABLE)))
          .addMethod(
            getDescribeTableMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                DescribeTableRequest,
                DescribeTableResponse>(
                  this, METHODID_DESCRIBE_TABLE)))
          .build();
    }
  }

  /**
   * Asynchronous stub. Each method returns immediately. The reply arrives through the observer as
   * onNext followed by onCompleted, and a failure arrives as onError.
   */
  public static final class GpssStub extends AbstractStub {
    private GpssStub(Channel channel) {
      super(channel);
    }

    private GpssStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when a with-method changes the options, so copies keep the GpssStub
     * type and the same channel.
     */
    @Override
    protected GpssStub build(Channel channel,
        CallOptions callOptions) {
      return new GpssStub(channel, callOptions);
    }

    public void connect(ConnectRequest request,
        StreamObserver<ConnectionConfig> responseObserver) {
      // Each invocation opens a new ClientCall on the channel with this stub's options.
      // asyncUnaryCall sends the single request, half-closes the call and delivers the result to
      // the observer.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getConnectMethod(), getCallOptions()), request, responseObserver);
    }

    public void disconnect(ConnectionConfig request,
        StreamObserver<Empty> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDisconnectMethod(), getCallOptions()), request, responseObserver);
    }

    public void open(OpenRequest request,
        StreamObserver<Empty> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getOpenMethod(), getCallOptions()), request, responseObserver);
    }

    public void write(WriteRequest request,
        StreamObserver<Empty> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getWriteMethod(), getCallOptions()), request, responseObserver);
    }

    public void close(CloseRequest request,
        StreamObserver<CloseResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCloseMethod(), getCallOptions()), request, responseObserver);
    }

    public void listSchema(ListSchemaRequest request,
        StreamObserver<ListSchemaResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListSchemaMethod(), getCallOptions()), request, responseObserver);
    }

    public void listTable(ListTableRequest request,
        StreamObserver<ListTableResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListTableMethod(), getCallOptions()), request, responseObserver);
    }

    public void describeTable(DescribeTableRequest request,
        StreamObserver<DescribeTableResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDescribeTableMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking stub. Each method waits for the reply, and a failed call is thrown as a
   * StatusRuntimeException carrying the server's status.
   */
  public static final class GpssBlockingStub extends AbstractStub {
    private GpssBlockingStub(Channel channel) {
      super(channel);
    }

    private GpssBlockingStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected GpssBlockingStub build(Channel channel,
        CallOptions callOptions) {
      // Keeps the blocking type when options are changed through AbstractStub's with-methods.
      return new GpssBlockingStub(channel, callOptions);
    }

    public ConnectionConfig connect(ConnectRequest request) {
      // blockingUnaryCall takes the channel itself rather than a ClientCall, creates the call
      // internally and waits for the single response.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getConnectMethod(), getCallOptions(), request);
    }

    public Empty disconnect(ConnectionConfig request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getDisconnectMethod(), getCallOptions(), request);
    }

    public Empty open(OpenRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getOpenMethod(), getCallOptions(), request);
    }

    public Empty write(WriteRequest request) {
      // The returned Empty holds no data. Reaching the return without an exception is the only
      // sign that the write succeeded.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getWriteMethod(), getCallOptions(), request);
    }

    public CloseResponse close(CloseRequest request) {
      // Of the Open, Write and Close methods, only Close returns a message with content.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getCloseMethod(), getCallOptions(), request);
    }

    public ListSchemaResponse listSchema(ListSchemaRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getListSchemaMethod(), getCallOptions(), request);
    }

    public ListTableResponse listTable(ListTableRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getListTableMethod(), getCallOptions(), request);
    }

    public DescribeTableResponse describeTable(DescribeTableRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getDescribeTableMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future stub. Each method returns a ListenableFuture, and a failed call completes that future
   * with the error instead of throwing at the call site.
   */
  public static final class GpssFutureStub extends AbstractStub {
    private GpssFutureStub(Channel channel) {
      super(channel);
    }

    private GpssFutureStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected GpssFutureStub build(Channel channel,
        CallOptions callOptions) {
      // Keeps the future-stub type when options are changed through AbstractStub's with-methods.
      return new GpssFutureStub(channel, callOptions);
    }

    public ListenableFuture<ConnectionConfig> connect(
        ConnectRequest request) {
      // futureUnaryCall starts the call right away. Cancelling the returned future also cancels
      // the underlying call.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getConnectMethod(), getCallOptions()), request);
    }

    public ListenableFuture<Empty> disconnect(
        ConnectionConfig request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getDisconnectMethod(), getCallOptions()), request);
    }

    public ListenableFuture<Empty> open(
        OpenRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getOpenMethod(), getCallOptions()), request);
    }

    public ListenableFuture<Empty> write(
        WriteRequest request) {
      // The future completes with Empty on success, so callers can only react to completion or
      // failure.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getWriteMethod(), getCallOptions()), request);
    }

    public ListenableFuture<CloseResponse> close(
        CloseRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getCloseMethod(), getCallOptions()), request);
    }

    public ListenableFuture<ListSchemaResponse> listSchema(
        ListSchemaRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getListSchemaMethod(), getCallOptions()), request);
    }

    public ListenableFuture<ListTableResponse> listTable(
        ListTableRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getListTableMethod(), getCallOptions()), request);
    }

    public ListenableFuture<DescribeTableResponse> describeTable(
        DescribeTableRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getDescribeTableMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids link bindService to the switch in MethodHandlers.invoke. They must stay distinct,
   * and each must appear both where it is bound and in the switch. Their values, 0 to 7, follow
   * the order of the getters and the service descriptor.
   */
  private static final int METHODID_CONNECT = 0;
  private static final int METHODID_DISCONNECT = 1;
  private static final int METHODID_OPEN = 2;
  private static final int METHODID_WRITE = 3;
  private static final int METHODID_CLOSE = 4;
  private static final int METHODID_LIST_SCHEMA = 5;
  private static final int METHODID_LIST_TABLE = 6;
  private static final int METHODID_DESCRIBE_TABLE = 7;

  /**
   * One instance is created per bound call and holds the service implementation and the call's id.
   * It implements all four handler shapes, but bindService wraps it only with asyncUnaryCall, so
   * only the unary invoke is reached for these calls.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final GpssImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(GpssImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because bindService pairs each id with the descriptor whose
      // request marshaller produces exactly the cast type.
      switch (methodId) {
        case METHODID_CONNECT:
          serviceImpl.connect((ConnectRequest) request,
              (StreamObserver<ConnectionConfig>) responseObserver);
          break;
        case METHODID_DISCONNECT:
          serviceImpl.disconnect((ConnectionConfig) request,
              (StreamObserver<Empty>) responseObserver);
          break;
        case METHODID_OPEN:
          serviceImpl.open((OpenRequest) request,
              (StreamObserver<Empty>) responseObserver);
          break;
        case METHODID_WRITE:
          serviceImpl.write((WriteRequest) request,
              (StreamObserver<Empty>) responseObserver);
          break;
        case METHODID_CLOSE:
          serviceImpl.close((CloseRequest) request,
              (StreamObserver<CloseResponse>) responseObserver);
          break;
        case METHODID_LIST_SCHEMA:
          serviceImpl.listSchema((ListSchemaRequest) request,
              (StreamObserver<ListSchemaResponse>) responseObserver);
          break;
        case METHODID_LIST_TABLE:
          serviceImpl.listTable((ListTableRequest) request,
              (StreamObserver<ListTableResponse>) responseObserver);
          break;
        case METHODID_DESCRIBE_TABLE:
          serviceImpl.describeTable((DescribeTableRequest) request,
              (StreamObserver<DescribeTableResponse>) responseObserver);
          break;
        default:
          // Reached only for an id that is bound but has no case here. It raises an error instead
          // of leaving the call without a reply.
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      // No call in this service is streaming, so no id has a case and every id falls through to
      // the AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies the proto schema for the service. Both descriptors come from GpssProto, and
   * findServiceByName uses the short name "Gpss" inside that file, whose package gives the full
   * name api.Gpss.
   */
  private static abstract class BaseGpssDescriptorSupplier implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    BaseGpssDescriptorSupplier() {}

    @Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return GpssProto.getDescriptor();
    }

    @Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Returns null if the file has no service with that name, and the method lookup below would
      // then fail.
      return getFileDescriptor().findServiceByName("Gpss");
    }
  }

  /**
   * Attached to the whole ServiceDescriptor. It adds nothing to the base, but it distinguishes the
   * service-level schema from the per-method ones.
   */
  private static final class GpssFileDescriptorSupplier
      extends BaseGpssDescriptorSupplier {
    GpssFileDescriptorSupplier() {}
  }

  /**
   * One instance is created per method descriptor, holding the proto method name given in that
   * descriptor's builder.
   */
  private static final class GpssMethodDescriptorSupplier
      extends BaseGpssDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    private final String methodName;

    GpssMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks the method up within the Gpss service descriptor. A name that does not match a proto
      // method yields null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * Builds the ServiceDescriptor once, with the same double-checked locking as the method getters.
   * It registers all eight method descriptors and the file-level schema supplier, and bindService
   * relies on it for registration.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (GpssGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // The get*Method calls here run while this thread holds the GpssGrpc.class monitor, and
          // they lock the same monitor. Java monitors are reentrant, so this nesting cannot
          // deadlock.
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new GpssFileDescriptorSupplier())
              .addMethod(getConnectMethod())
              .addMethod(getDisconnectMethod())
              .addMethod(getOpenMethod())
              .addMethod(getWriteMethod())
              .addMethod(getCloseMethod())
              .addMethod(getListSchemaMethod())
              .addMethod(getListTableMethod())
              .addMethod(getDescribeTableMethod())
              .build();
        }
      }
    }
    // Returns the local copy, which is either the cached descriptor or the one just built under
    // the lock.
    return result;
  }
}
