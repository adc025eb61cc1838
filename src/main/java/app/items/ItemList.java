package app.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable list message holding repeated field 1 of Item messages; instances come from the parser
 * or from ItemListBuilder.
 */
public final class ItemList extends i9.i_2
    implements i9.r_2 {
  // Use ItemList.newBuilder() to construct.

  private static final ItemList DEFAULT_INSTANCE;
  static {
    // Built with the no-init constructor so no parsing runs; initFields then gives it an empty
    // items list.
    DEFAULT_INSTANCE = new ItemList(true);
    DEFAULT_INSTANCE.initFields();
  }


  public static ItemList getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private final i9.d_2 unknownFields;
  private ItemList(boolean noInit) { this.unknownFields = i9.d_2.e; }

  private ItemList(
      i9.e_2 input,
      i9.g_2 extensionRegistry)
      throws i9.k_2 {
    initFields();
    // Bit 0 records that items has been swapped for a private ArrayList during this parse.
    int mutable_bitField0_ = 0;
    i9.d_2.b_2 unknownFields =
        i9.d_2.r();
    i9.f_2 _output =
        i9.f_2.J(unknownFields, 1);
    try {
      boolean done = false;
      while (!done) {
        int tag = input.K();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Tags this message does not handle are passed to p with _output, which collects them
            // into unknownFields; a false return ends the loop like end of input.
            if (!p(input, _output, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // field 1 (items), length-delimited
          case 10: {
            // The first occurrence replaces the shared empty list from initFields before anything
            // is added.
            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
              items = new ArrayList<Item>();
              mutable_bitField0_ |= 0x00000001;
            }
            items.add(input.u(Item.parser, extensionRegistry));
            break;
          }
        }
      }
    } catch (i9.k_2 e) {
      // The partially built message is attached to the exception so callers can still merge what
      // was read.
      throw e.i(this);
    } catch (java.io.IOException e) {
      throw new i9.k_2(
          e.getMessage()).i(this);
    } finally {
      // Runs even when parsing fails, so a partial message also ends up with an unmodifiable items
      // list.
      if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
        items = Collections.unmodifiableList(items);
      }
      try {
        _output.I();
      } catch (java.io.IOException e) {
      } finally {
        // Unknown fields are assigned whether or not flushing _output threw.
        this.unknownFields = unknownFields.n();
      }
      m();
    }
  }
  public static i9.s_2<ItemList> parser =
      new i9.b_2<ItemList>() {
    @java.lang.Override
    public ItemList d(
        i9.e_2 input,
        i9.g_2 extensionRegistry)
        throws i9.k_2 {
      return new ItemList(input, extensionRegistry);
    }
  };

  @java.lang.Override
  public i9.s_2<ItemList> g() {
    return parser;
  }

  private List<Item> items;

  /**
   * Returns an unmodifiable list; it is empty, never null, when no items were read.
   */
  public List<Item> getItemsList() {
    return items;
  }

  private void initFields() {
    items = Collections.emptyList();
  }
  /**
   * -1 means not yet computed, 1 true, 0 false. This message has no required fields, so the first
   * call stores 1.
   */
  private byte memoizedIsInitialized = -1;

  @java.lang.Override
  public final boolean a() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void h(i9.f_2 output)
      throws java.io.IOException {
    // Calls d() first so the size is cached before output is written.
    d();
    for (int i = 0; i < items.size(); i++) {
      output.d0(1, items.get(i));
    }
    output.i0(unknownFields);
  }

  private int memoizedSerializedSize = -1;

  /**
   * The result is cached in memoizedSerializedSize; -1 means not yet computed.
   */
  @java.lang.Override
  public int d() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    // Each item adds its tag, length prefix and encoded bytes for field 1.
    for (int i = 0; i < items.size(); i++) {
      size += i9.f_2
        .s(1, items.get(i));
    }
    size += unknownFields.size();
    memoizedSerializedSize = size;
    return size;
  }

  public int getItemsCount() {
    return items.size();
  }

  private ItemList(i9.i_2.b_2 builder) {
    super(builder);
    this.unknownFields = builder.l();
  }

  public static ItemListBuilder newBuilder() { return ItemListBuilder.create(); }

  @java.lang.Override
  public ItemListBuilder e() { return newBuilder(); }

  public static ItemListBuilder newBuilder(ItemList prototype) {
    return newBuilder().m(prototype);
  }

  @java.lang.Override
  public ItemListBuilder b() { return newBuilder(this); }

  public static final class ItemListBuilder extends
      i9.i_2.b_2<
        ItemList, ItemListBuilder>
      implements i9.r_2 {
    private static ItemListBuilder create() {
      return new ItemListBuilder();
    }

    private ItemListBuilder() {
      maybeForceBuilderInitialization();
    }

    @java.lang.Override
    public ItemListBuilder m(ItemList other) {
      // Merging the default instance changes nothing, so it returns at once.
      if (other == ItemList.getDefaultInstance()) return this;
      if (!other.items.isEmpty()) {
        // When this builder is empty, it shares the other message's list and clears bit 0. A later
        // add then copies the list first instead of mutating the shared one.
        if (items.isEmpty()) {
          items = other.items;
          bitField0_ = (bitField0_ & ~(0x00000001));
        } else {
          ensureItemsIsMutable();
          items.addAll(other.items);
        }

      }
      p(l().e(other.unknownFields));
      return this;
    }

    /**
     * Bit 0 set means items is an ArrayList owned by this builder and safe to mutate.
     */
    private int bitField0_;

    private List<Item> items = Collections.emptyList();

    private void ensureItemsIsMutable() {
      if (!((bitField0_ & 0x00000001) == 0x00000001)) {
        items = new ArrayList<Item>(items);
        bitField0_ |= 0x00000001;
      }
    }

    @java.lang.Override
    public ItemListBuilder L0(
        i9.e_2 input,
        i9.g_2 extensionRegistry)
        throws i9.k_2 {
      ItemList parsedMessage = null;
      try {
        // On a parse error the partial message is still merged in the finally block, and then the
        // error is rethrown.
        parsedMessage = parser.d(input, extensionRegistry);
      } catch (i9.k_2 e) {
        parsedMessage = (ItemList) e.a();
        throw e;
      } finally {
        if (parsedMessage != null) {
          m(parsedMessage);
        }
      }
      return this;
    }
    private void maybeForceBuilderInitialization() {
    }

    @java.lang.Override
    public ItemListBuilder clone() {
      return create().m(buildPartial());
    }

    @java.lang.Override
    public ItemList build() {
      ItemList result = buildPartial();
      if (!result.a()) {
        throw i9.a_2.a_3.j(
            result);
      }
      return result;
    }

    /**
     * Freezes the list and clears bit 0, so the built message and the builder share it. Later
     * builder edits must copy it first.
     */
    public ItemList buildPartial() {
      ItemList result = new ItemList(this);
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        items = Collections.unmodifiableList(items);
        bitField0_ = (bitField0_ & ~(0x00000001));
      }
      result.items = items;
      return result;
    }

  }
}
