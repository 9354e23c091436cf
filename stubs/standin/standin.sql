-- Stand-in for the database cluster, for tests: its catalog and demo data in PostgreSQL.
-- Run by StandInCluster at start in one transaction; safe to run again.
select pg_advisory_xact_lock(5433);

create table if not exists standin_projections(schema_name text, projection_name text, anchor_table text,
    seg_cols text, sort_cols text, node_offset int, node_name text);
create table if not exists nodes(node_name text, node_address text, export_address text);
create table if not exists node_resources(node_name text, node_port int);
create table if not exists standin_type_ids(type_oid oid, data_type_id int);

create schema if not exists v_catalog;

create or replace view v_catalog.columns as
select c.oid::bigint as table_id, a.attnum::int as column_id, a.attname::text as column_name,
    a.attnum::int as ordinal_position, t.data_type_id
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
join pg_attribute a on a.attrelid = c.oid and a.attnum > 0 and not a.attisdropped
left join standin_type_ids t on t.type_oid = a.atttypid
where c.relkind in ('r', 'p') and n.nspname not in ('pg_catalog', 'information_schema')
    and n.nspname not like 'pg\_toast%' and n.nspname not like 'pg\_temp%';

create or replace view v_catalog.projection_columns as
select p.projection_name, a.attname::text as projection_column_name, t.oid::bigint as table_id,
    ta.attnum::int as table_column_id,
    array_position(string_to_array(p.sort_cols, ', '), a.attname::text) - 1 as sort_position
from standin_projections p
join pg_namespace n on n.nspname = p.schema_name
join pg_class v on v.relnamespace = n.oid and v.relname = p.projection_name
join pg_attribute a on a.attrelid = v.oid and a.attnum > 0 and not a.attisdropped
join pg_class t on t.relnamespace = n.oid and t.relname = p.anchor_table
left join pg_attribute ta on ta.attrelid = t.oid and ta.attname = a.attname and not ta.attisdropped;

-- 'schema.table' or 'table' (public) -> one line per projection of the table, '' when none, null for no such table
create or replace function get_kv_projection_metadata(tname text) returns text language sql stable as $$
    with q as (select parse_ident(tname) as id)
    select case when to_regclass(tname) is not null then coalesce(string_agg(format('%s.%s [Segmented: %s] [Seg Cols: %s] [K: %s] [%s] [Safe: Yes] [UptoDate: Yes] [Node: %s]',
        p.schema_name, p.projection_name, case when p.seg_cols = '' then 'No' else 'Yes' end, p.seg_cols,
        (select count(*) from standin_projections b where b.schema_name = p.schema_name
            and b.anchor_table = p.anchor_table and b.seg_cols = p.seg_cols and b.projection_name <> p.projection_name),
        coalesce((select string_agg(b.projection_name, ', ' order by b.projection_name) from standin_projections b
            where b.schema_name = p.schema_name and b.anchor_table = p.anchor_table and b.seg_cols = p.seg_cols
            and b.projection_name <> p.projection_name), p.projection_name),
        coalesce(p.node_name, '')), E'\n' order by p.projection_name), '') end
    from standin_projections p, q
    where p.schema_name = case when cardinality(q.id) > 1 then q.id[1] else 'public' end
        and p.anchor_table = q.id[cardinality(q.id)]
$$;

-- 'schema.proj' -> node names, highs, lows ('|'-joined lines) of its segments over the nodes
create or replace function get_projection_segments(pname text) returns text language sql stable as $$
    with q as (select parse_ident(pname) as id),
    p as (select p.node_offset from standin_projections p, q
        where p.schema_name = case when cardinality(q.id) > 1 then q.id[1] else 'public' end
        and p.projection_name = q.id[cardinality(q.id)] limit 1),
    n as (select node_name, row_number() over (order by node_name) - 1 as k, count(*) over () as cnt from nodes)
    select coalesce(string_agg(n.node_name, '|' order by s.i) || E'\n'
        || string_agg(((s.i + 1) * 4294967296 / n.cnt - 1)::text, '|' order by s.i) || E'\n'
        || string_agg((s.i * 4294967296 / n.cnt)::text, '|' order by s.i), '')
    from p, (select count(*) as cnt from nodes) c, generate_series(0, c.cnt - 1) s(i), n
    where n.k = (s.i + coalesce(p.node_offset, 0)) % c.cnt
$$;

create or replace function hex_to_binary(t text) returns bytea language sql immutable as $$
    select decode(regexp_replace(t, '^0[xX]', ''), 'hex')
$$;

create or replace function standin_null_safe_eq(a anycompatible, b anycompatible) returns boolean
    language sql immutable as $$ select a is not distinct from b $$;
drop operator if exists <=> (anycompatible, anycompatible);
create operator <=> (leftarg = anycompatible, rightarg = anycompatible, function = standin_null_safe_eq,
    commutator = <=>);

-- Demo data
drop table if exists public.customers, public.regions cascade;
create table public.customers(id int, name varchar(40), city varchar(40));
insert into public.customers values (1, 'Ada', 'London'), (2, 'Bruno', 'Lisbon'), (3, 'Chen', 'Taipei'),
    (4, 'Dana', 'Oslo'), (5, 'Emil', 'Berlin');
create view public.customers_p0 as select id, name, city from public.customers;
create view public.customers_p1 as select id, name, city from public.customers;
create table public.regions(code char(2), name varchar(40));
insert into public.regions values ('ab', 'Alberta'), ('bc', 'British Columbia'), ('on', 'Ontario');
create view public.regions_p as select code, name from public.regions;
delete from standin_projections where schema_name = 'public' and anchor_table in ('customers', 'regions');
insert into standin_projections values ('public', 'customers_p0', 'customers', 'id', 'id', 0, null),
    ('public', 'customers_p1', 'customers', 'id', 'id', 1, null),
    ('public', 'regions_p', 'regions', '', 'code', 0, 'node0001');
