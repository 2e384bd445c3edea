-- Stand-in for what Supabase's hosted auth provides to the schema: the users, the role
-- "authenticated" and auth.uid(), read from the claim that the stand-in server sets per request.
-- The server's own sign-in codes and tokens live in auth.grants.
do $$ begin
    if not exists (select from pg_roles where rolname = 'authenticated') then
        create role authenticated nologin;
    end if;
end $$;
create schema auth;
grant usage on schema auth to authenticated;
create table auth.users (
    id uuid primary key default gen_random_uuid(),
    email text not null unique,
    full_name text not null,
    created_at timestamptz not null default now()
);
create table auth.grants (
    token text primary key,
    kind text not null check (kind in ('code', 'access', 'refresh')),
    user_id uuid not null references auth.users on delete cascade,
    challenge text,
    created_at timestamptz not null default now()
);
create function auth.uid() returns uuid language sql stable as $$
    select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid
$$;
